package vi.mdf.nodsl.modeling.internal.iterator;
// PLACEHOLDER
public interface IIterableWithSet {}
