package vi.mdf.nodsl.modeling.internal.modelcache;
// PLACEHOLDER
public interface IMDFArtifactCacheAccess {}
