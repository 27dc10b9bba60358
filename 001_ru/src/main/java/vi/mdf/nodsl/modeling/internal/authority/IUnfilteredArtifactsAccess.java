package vi.mdf.nodsl.modeling.internal.authority;
// PLACEHOLDER
public interface IUnfilteredArtifactsAccess {}
