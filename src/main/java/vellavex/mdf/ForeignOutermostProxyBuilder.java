package vellavex.mdf;

import ru.jallezo.mdf.ext.MDFOutermostPackage;

/**
 * Baut {@link ForeignOutermostProxy}s fuer Objekte eines fremden Outermost-Packages, die aus dem
 * eigenen Outermost-Package referenziert werden.
 */
public class ForeignOutermostProxyBuilder {

	private final MDFOutermostPackage _foreignOutermost;
	private final MDFOutermostPackage _ownOutermost;

	public ForeignOutermostProxyBuilder(MDFOutermostPackage foreignOutermost, MDFOutermostPackage ownOutermost) {
		_foreignOutermost = foreignOutermost;
		_ownOutermost = ownOutermost;
	}

	/** Builds the proxy for the foreign object with the given uuid and xmiid. */
	public AbstractMDFObjectProxy buildProxy(String uuid, String xmiid) {
		// Each call creates a new proxy; the builder only holds the two outermost packages, so one
		// builder serves every reference from the own package into the foreign one.
		return new ForeignOutermostProxy(uuid, xmiid, _foreignOutermost, _ownOutermost);
	}

	public MDFOutermostPackage getForeignOutermost() {
		return _foreignOutermost;
	}

	public MDFOutermostPackage getOwnOutermost() {
		return _ownOutermost;
	}
}
