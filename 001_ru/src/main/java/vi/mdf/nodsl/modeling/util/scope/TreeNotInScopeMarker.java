package vi.mdf.nodsl.modeling.util.scope;
// PLACEHOLDER
public class TreeNotInScopeMarker {}
