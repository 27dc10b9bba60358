package vi.mdf.nodsl.modeling;
// PLACEHOLDER
public enum RelationChangeType {}
