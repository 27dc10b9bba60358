package vi.mdf.nodsl.modeling.internal.scope;
// PLACEHOLDER
public class ScopeStatistics {}
