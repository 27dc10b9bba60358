package vellavex.core.mm.container;

import ru.jallezo.mdf.ext.MDFOutermostPackage;

/**
 * Wird ueber die Aenderungen eines Modells informiert (registerDelta am Outermost-Package).
 *
 * @param <T> Typ des Aufruf-Kontexts
 */
public interface IModelChangeVisitor<T> {

	/**
	 * Every visitor must implement these four handlers. The other change kinds have empty defaults
	 * and are overridden only where needed.
	 */
	void handleCreate(T callID, MDFCreateChange<T> change);

	void handleAttributeChange(T callID, MDFAttributeChange<T> change);

	void handleDelete(T callID, MDFDeleteChange<T> change);

	void handleRelationChange(T callID, MDFRelationChange<T> change);

	default void handleRootDelete(T callID, MDFRootDeleteChange<T> change) {
		// Root deletions are of no interest for visitors that do not override this.
	}

	default void handleBranch(T callID, MDFBranchChange<T> change) {
		// Branch changes are of no interest for visitors that do not override this.
	}

	default void handeContextMapping(T callID, MDFContextMappingChange<T> change) {
		// Context mappings are of no interest for visitors that do not override this.
	}

	default void handleObjectFlagChange(T callID, MDFObjectFlagChange<T> change) {
		// Flag changes are of no interest for visitors that do not override this.
	}

	default void handleContainerChange(T callID, MDFContainerChange<T> change) {
		// Container changes are of no interest for visitors that do not override this.
	}

	default void handleClone(T callID, MDFCloneChange change) {
		// Clones are of no interest for visitors that do not override this.
	}

	/** Called when the visitor is registered at the outermost package. */
	void registered(MDFOutermostPackage outermostPackage);

	/** Called when the visitor is removed from the outermost package. */
	void deregistered(MDFOutermostPackage outermostPackage);

	/** Whether intermediate relation changes are also reported. */
	boolean notifyForIntermediateEvents();

	/** Visitors with a lower ranking are informed first. */
	default int ranking() {
		// All visitors that keep this default share rank 0. A negative ranking puts a visitor
		// ahead of them, and a positive one puts it after them.
		return 0;
	}
}
