package vi.mdf.nodsl.modeling.util.reuseunit;
// PLACEHOLDER
public class MDFReuseUnitPropagationConstellationUtility {}
