package vellavex.mdf;

/**
 * Proxy, der ueber seine Uuid aufgeloest wird; die Uuid wird mit ihm serialisiert.
 */
public abstract class AbstractUUIDMDFObjectProxy extends AbstractMDFObjectProxy {

	private static final long serialVersionUID = 1L;

	protected AbstractUUIDMDFObjectProxy(String uuid, String xmiid) {
		super(uuid, xmiid);
	}

	@Override
	public short getSerializationIdentifier() {
		// Every subclass returns 4 unless it overrides this. buildProxy has no case for 4.
		return UUID_PROXY_IDENTIFIER;
	}
}
