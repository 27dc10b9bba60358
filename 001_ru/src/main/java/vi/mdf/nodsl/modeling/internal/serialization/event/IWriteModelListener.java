package vi.mdf.nodsl.modeling.internal.serialization.event;
// PLACEHOLDER
public interface IWriteModelListener {}
