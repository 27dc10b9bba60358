package vellavex.mdf;

import java.util.Objects;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * Ein <code>ForeignOutermostProxy</code> verkörpert einen Proxy für einen
 * {@link MDFObject}, der einem anderen {@link MDFOutermostPackage} angehört.<br>
 * Ein Proxy wird aufgelöst, indem im fremden Outermost zuerst über die Uuid
 * und, falls dort nichts gefunden wird, über die Xmiid nach dem Objekt gesucht wird.
 */
public class ForeignOutermostProxy extends AbstractUUIDMDFObjectProxy {

	/**
	 * Kennung für die Serialisierung
	 */
	private static final long serialVersionUID = -2915313863049744643L;

	/**
	 * Name dieser Klasse.
	 */
	public static final String CLASS_NAME = "ForeignOutermostProxy";
	
	/**
	 * Zwischengespeicherter Verweis auf das fremde {@link MDFOutermostPackage}, 
	 * dem das referenzierte <code>MDFObject</code> angehört. 
	 */
	private transient MDFOutermostPackage _foreignOutermost;
	/**
	 * Zwischengespeicherter Verweis auf das eigene {@link MDFOutermostPackage}.
	 */
	private transient MDFOutermostPackage _ownOutermost;

	/**
	 * Konstruktor für einen neuen <code>ForeignOutermostProxy</code>.
	 * @param uuid
	 * 		die Uuid des referenzierten <code>MDFObject</code>
	 * @param xmiid
	 * 		die Xmiid des referenzierten <code>MDFObject</code>
	 * @param foreignOutermost
	 * 		das fremde {@link MDFOutermostPackage}, dem das referenzierte <code>MDFObject</code> angehört.
	 * @param ownOutermost
	 * 		das eigene {@link MDFOutermostPackage}.
	 */
	public ForeignOutermostProxy(String uuid, String xmiid, MDFOutermostPackage foreignOutermost, MDFOutermostPackage ownOutermost) {
		super(uuid, xmiid);
		_foreignOutermost = foreignOutermost;
		_ownOutermost = ownOutermost;
	}

	@Override
	public boolean equals(Object obj) {
		// Proxies are equal only if they point into the same foreign outermost instance (identity,
		// not equals) and have equal uuid and xmiid; null ids compare equal to null.
		if (obj instanceof ForeignOutermostProxy && ((ForeignOutermostProxy)obj)._foreignOutermost == _foreignOutermost) {
			if (!Objects.equals(((ForeignOutermostProxy)obj).getUuid(), this.getUuid()) || !Objects.equals(((ForeignOutermostProxy)obj).getXmiid(), this.getXmiid())) {
				return false;
			}
		} else {
			return false;
		}
		
		return true;
	}

	@Override
	public short getSerializationIdentifier() {
		// Every instance returns the same identifier, 0, whatever it points to.
		return 0;
	}
	
	@Override
	public MDFObjectProxyKind getProxyKind() {
		return MDFObjectProxyKind.FOREIGN_OUTERMOST;
	}

	/**
	 * Liefert das fremde <code>MDFObject</code>.
	 * @return
	 * 		das fremde <code>MDFObject</code> oder <code>null</code>, wenn das eigene Outermost
	 * 		bereinigt wird oder nichts gefunden wurde.
	 */
	public MDFObject getForeignObject() {
		// The cast assumes the own outermost is a MDFOutermostPackageImpl; any other
		// implementation throws ClassCastException here.
		if (((MDFOutermostPackageImpl) _ownOutermost).isInCleanupState()) {
			// Im Bereinigungsmodus darf nichts mehr gefunden werden.
			return null;
		}
		
		// Ermittle Objekt mittels Uuid
		MDFObject foreignArtifact = _foreignOutermost.getElementByUUID(getUuid());
		// The uuid lookup wins; the xmiid is only a fallback when the uuid finds nothing.
		if (foreignArtifact != null) {
			// Objekt wurde mittels Uuid gefunden. 
			return foreignArtifact;
		}

		// Objekt wurde nicht über die Uuid gefunden, Suche über die Xmiid
		foreignArtifact = _foreignOutermost.getElementByXmiId(getXmiid());
		// May be null if neither the uuid nor the xmiid finds an element.
		return foreignArtifact;
	}

	@Override
	public int hashCode() {
		// Like equals, this accepts a null uuid or xmiid. It ignores
		// the foreign outermost, so proxies into different outermosts with the same ids share a
		// hash value.
		return Objects.hashCode(getUuid()) ^ Objects.hashCode(getXmiid());
	}

}
