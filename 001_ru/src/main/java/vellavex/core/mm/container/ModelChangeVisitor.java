package vellavex.core.mm.container;

import ru.jallezo.mdf.ext.MDFOutermostPackage;

/**
 * Basis fuer Visitors, die nur einen Teil der Aenderungsarten behandeln: die uebrigen Aenderungen
 * werden ignoriert (bzw. haben die Vorgaben aus {@link IModelChangeVisitor}), An- und Abmelden
 * loesen nichts aus, und die Aenderungen kommen erst am Ende einer Operation, nicht
 * zwischendurch.
 */
public abstract class ModelChangeVisitor<T> implements IModelChangeVisitor<T> {

	@Override
	public void handleCreate(T callID, MDFCreateChange<T> change) {
		// not of interest to this visitor
	}

	@Override
	public void handleAttributeChange(T callID, MDFAttributeChange<T> change) {
		// not of interest to this visitor
	}

	@Override
	public void handleDelete(T callID, MDFDeleteChange<T> change) {
		// not of interest to this visitor
	}

	@Override
	public void handleRelationChange(T callID, MDFRelationChange<T> change) {
		// not of interest to this visitor
	}

	@Override
	public void registered(MDFOutermostPackage outermostPackage) {
		// nothing to prepare
	}

	@Override
	public void deregistered(MDFOutermostPackage outermostPackage) {
		// nothing to release
	}

	/** Changes are delivered at the end of each operation only. */
	@Override
	public boolean notifyForIntermediateEvents() {
		return false;
	}
}
