package vellavex.mdf;

/**
 * Art eines {@link AbstractMDFObjectProxy}.
 */
public enum MDFObjectProxyKind {
	/** No proxy: a real, loaded object. */
	NONE,
	/** Not yet loaded object ({@link MDFObjectProxy}). */
	PROXY,
	/** Object without read access ({@link MDFNoReadAccessProxy}). */
	NO_READ_ACCESS,
	/** Object of another outermost package ({@link ForeignOutermostProxy}). */
	FOREIGN_OUTERMOST
}
