package vi.mdf.nodsl.modeling.internal;
// PLACEHOLDER
public class InternalMDFClass {}
