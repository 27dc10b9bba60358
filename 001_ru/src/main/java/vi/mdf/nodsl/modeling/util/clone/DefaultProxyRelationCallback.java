package vi.mdf.nodsl.modeling.util.clone;
// PLACEHOLDER
public class DefaultProxyRelationCallback {}
