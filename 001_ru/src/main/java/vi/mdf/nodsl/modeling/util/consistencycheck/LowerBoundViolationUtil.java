package vi.mdf.nodsl.modeling.util.consistencycheck;
// PLACEHOLDER
public class LowerBoundViolationUtil {}
