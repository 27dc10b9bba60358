package vellavex.core.mm.container;

import ru.jallezo.mdf.ext.MDFOutermostPackage;

/**
 * Basis fuer Visitors, die nur einen Teil der Aenderungsarten behandeln; die uebrigen haben
 * die Vorgaben aus {@link IModelChangeVisitor}.
 */
public abstract class ModelChangeVisitor<T> implements IModelChangeVisitor<T> {

	/**
	 * Each default here is an empty no-op, so a subclass overrides only the change kinds it
	 * handles.
	 */
	@Override
	public void handleCreate(T callID, MDFCreateChange<T> change) {
		// Creations are of no interest for visitors that do not override this.
	}

	@Override
	public void registered(MDFOutermostPackage outermostPackage) {
		// Nothing to set up for visitors that do not override this.
	}

	@Override
	public void deregistered(MDFOutermostPackage outermostPackage) {
		// Nothing to release for visitors that do not override this.
	}

	/** Only the final changes are reported to visitors that do not override this. */
	@Override
	public boolean notifyForIntermediateEvents() {
		// A subclass returns true to receive intermediate events as well.
		return false;
	}
}
