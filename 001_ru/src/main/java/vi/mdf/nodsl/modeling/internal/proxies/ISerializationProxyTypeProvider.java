package vi.mdf.nodsl.modeling.internal.proxies;
// PLACEHOLDER
public interface ISerializationProxyTypeProvider {}
