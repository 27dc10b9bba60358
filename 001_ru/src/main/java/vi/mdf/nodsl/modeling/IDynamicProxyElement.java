package vi.mdf.nodsl.modeling;
// PLACEHOLDER
public interface IDynamicProxyElement {}
