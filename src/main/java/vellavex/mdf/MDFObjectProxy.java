package vellavex.mdf;

/**
 * Proxy fuer ein <code>MDFObject</code>, das noch nicht geladen ist; es wird bei Bedarf ueber
 * seine Xmiid nachgeladen.
 */
public class MDFObjectProxy extends AbstractMDFObjectProxy {

	private static final long serialVersionUID = 1L;

	public MDFObjectProxy(String xmiid) {
		super(xmiid);
	}

	public MDFObjectProxy(String uuid, String xmiid) {
		super(uuid, xmiid);
	}

	@Override
	public short getSerializationIdentifier() {
		// This tells this proxy apart from the no-read-access and foreign kinds when serialized
		// proxies are read back.
		return MDF_OBJECT_PROXY_IDENTIFIER;
	}

	@Override
	public MDFObjectProxyKind getProxyKind() {
		return MDFObjectProxyKind.PROXY;
	}
}
