package vi.mdf.nodsl.modeling.internal.container;
// PLACEHOLDER
public interface IInternalMContainer {}
