package vellavex.mdf;

/**
 * Die Klasse <code>DummyProxy</code> verkörpert einen Platzhalter-Proxy für ein
 * <code>MDFObject</code> ohne Uuid.
 */
public class DummyProxy extends MDFObjectProxy {
	/**
	 * Serialisierungskennung
	 */
	private static final long serialVersionUID = 4030710189726392943L;

	/**
	 * Einzige Instanz eines <code>DummyProxy</code> (singleton)
	 */
	public static final DummyProxy INSTANCE = new DummyProxy(); 
	
	/**
	 * The empty string takes the place of a uuid; the private constructor keeps INSTANCE the only
	 * object of this class.
	 */
	private DummyProxy() {
		super("");
	}
}
