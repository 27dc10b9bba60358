package vi.mdf.nodsl.modeling.util;
// PLACEHOLDER
public class ReuseInconsistentInformation {}
