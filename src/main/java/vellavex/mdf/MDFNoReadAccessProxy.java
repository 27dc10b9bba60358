package vellavex.mdf;

/**
 * Proxy fuer ein <code>MDFObject</code>, auf das der Benutzer kein Leserecht hat; es wird nie
 * aufgeloest.
 */
public class MDFNoReadAccessProxy extends AbstractMDFObjectProxy {

	private static final long serialVersionUID = 1L;

	public MDFNoReadAccessProxy(String xmiid) {
		super(xmiid);
	}

	public MDFNoReadAccessProxy(String uuid, String xmiid) {
		super(uuid, xmiid);
	}

	@Override
	public short getSerializationIdentifier() {
		// This is written with the proxy so that deserialization rebuilds this kind, and it must
		// stay distinct from the other proxies' identifiers.
		return NO_READ_ACCESS_PROXY_IDENTIFIER;
	}

	@Override
	public MDFObjectProxyKind getProxyKind() {
		return MDFObjectProxyKind.NO_READ_ACCESS;
	}
}
