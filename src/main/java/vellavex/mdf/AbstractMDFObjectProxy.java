package vellavex.mdf;

import java.io.Serializable;

/**
 * Platzhalter fuer ein (noch) nicht geladenes oder nicht sichtbares <code>MDFObject</code>,
 * identifiziert ueber seine Xmiid. Der Proxy traegt ausserdem den Scope-Zustand des Objekts.
 */
public abstract class AbstractMDFObjectProxy implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Serialization identifier of {@link MDFNoReadAccessProxy}. */
	public static final short NO_READ_ACCESS_PROXY_IDENTIFIER = 1;
	/** Serialization identifier of {@link MDFObjectProxy}. */
	public static final short MDF_OBJECT_PROXY_IDENTIFIER = 2;
	/** Serialization identifier of proxies that also carry the uuid. */
	public static final short UUID_PROXY_IDENTIFIER = 4;

	/**
	 * Null when the proxy was made with the one-argument constructor.
	 */
	private String _uuid;
	private String _xmiid;
	/**
	 * The three scope flags start as false and change only through their setters.
	 */
	private boolean _inScope;
	private boolean _inScopeBoundary;
	private boolean _unknownScopeState;

	protected AbstractMDFObjectProxy(String xmiid) {
		this(null, xmiid);
	}

	protected AbstractMDFObjectProxy(String uuid, String xmiid) {
		_uuid = uuid;
		_xmiid = xmiid;
	}

	/**
	 * Builds the proxy of the given serialization identifier (see {@link #getSerializationIdentifier()}).
	 */
	public static AbstractMDFObjectProxy buildProxy(short identifier, String uuid, String xmiid) {
		// Only the identifiers 1 and 2 are rebuilt here. Any other value, including
		// UUID_PROXY_IDENTIFIER, throws IllegalArgumentException naming both ids.
		switch (identifier) {
		case NO_READ_ACCESS_PROXY_IDENTIFIER:
			return new MDFNoReadAccessProxy(uuid, xmiid);
		case MDF_OBJECT_PROXY_IDENTIFIER:
			return new MDFObjectProxy(uuid, xmiid);
		default:
			throw new IllegalArgumentException("Proxy not available. UUID:" + uuid + " XMIID:" + xmiid + " Identifier:" + identifier);
		}
	}

	public String getXmiid() {
		return _xmiid;
	}

	/** The uuid of the object, if the proxy knows it (else null). */
	public String getUuid() {
		return _uuid;
	}

	/**
	 * Changes the uuid. Only for the outermost package, which files the proxy again under the new
	 * uuid.
	 */
	public void changeUuid(String uuid) {
		// Only the field changes. A map keyed by the old uuid still holds the proxy under that key
		// until the caller files it again.
		_uuid = uuid;
	}

	/**
	 * Changes the xmi id. Only for the outermost package, which files the proxy again under the
	 * new xmi id.
	 */
	public void changeXmiId(String xmiid) {
		_xmiid = xmiid;
	}

	/** Identifier written before the proxy in serialized models. */
	public abstract short getSerializationIdentifier();

	public abstract MDFObjectProxyKind getProxyKind();

	public boolean isInScope() {
		return _inScope;
	}

	public void setInScope(boolean inScope) {
		_inScope = inScope;
	}

	public boolean isInScopeBoundary() {
		return _inScopeBoundary;
	}

	public void setInScopeBoundary(boolean inScopeBoundary) {
		_inScopeBoundary = inScopeBoundary;
	}

	/** Whether the scope state of the object is not known yet (it has to be calculated on load). */
	public boolean isUnknownScopeState() {
		return _unknownScopeState;
	}

	public void setUnknownScopeState(boolean unknownScopeState) {
		_unknownScopeState = unknownScopeState;
	}

	@Override
	public String toString() {
		// The scope flags are left out of this text.
		return getClass().getSimpleName() + "[uuid=" + _uuid + ", xmiid=" + _xmiid + "]";
	}
}
