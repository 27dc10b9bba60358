package vellavex.mdf;

/**
 * Proxy, der neben der Xmiid auch die Uuid des Objekts kennt.
 */
public abstract class AbstractUUIDMDFObjectProxy extends AbstractMDFObjectProxy {

	private static final long serialVersionUID = 1L;

	private final String _uuid;

	protected AbstractUUIDMDFObjectProxy(String uuid, String xmiid) {
		super(xmiid);
		_uuid = uuid;
	}

	@Override
	public String getUuid() {
		return _uuid;
	}

	@Override
	public short getSerializationIdentifier() {
		return UUID_PROXY_IDENTIFIER;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[uuid=" + _uuid + ", xmiid=" + getXmiid() + "]";
	}
}
