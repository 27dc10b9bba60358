package vellavex.core.mm.container;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Eine Modellaenderung, die an die registrierten {@link IModelChangeVisitor} verteilt wird. Die
 * Felder werden vom Erzeuger direkt gesetzt; die Zustandsflags traegt das Outermost-Package ein.
 *
 * @param <T> Typ des Aufruf-Kontexts, der an den Visitor weitergegeben wird
 */
public abstract class AbstractMDFModelChange<T> {

	/** Das geaenderte Artefakt. */
	public MDFObject _source;
	/**
	 * No constructor sets these. A field the creator leaves out stays null, and the flags below
	 * stay false.
	 */
	public String _uuid;
	public String _xmiid;

	public boolean _causedByUndo;
	public boolean _causedByRedo;
	public boolean _causedByMerging;
	public boolean _causedByOutOfTimelineChange;
	public boolean _causedByDynamicLoad;
	public boolean _causedByDynamicUnload;
	/** Zugriffs- oder Sperrpruefung war bei der Aenderung abgeschaltet. */
	public boolean _disabledCheckAccess;
	/** Die Aenderung geschah unter verbotener Modellaenderung. */
	public boolean _prohibitedModelChange;

	/** Passes this change to the matching handle method of the visitor. */
	public abstract void accept(T callID, IModelChangeVisitor<T> visitor);

	@Override
	public String toString() {
		// Only the identity fields are printed, not the flags. An unset field appears as "null".
		return getClass().getSimpleName() + "[uuid=" + _uuid + ", xmiid=" + _xmiid + ", source=" + _source + "]";
	}
}
