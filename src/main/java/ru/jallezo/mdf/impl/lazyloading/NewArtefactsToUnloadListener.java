package ru.jallezo.mdf.impl.lazyloading;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFRelationInfo;

import vi.mdf.nodsl.modeling.internal.lazyloading.IIncompletelyLoadedArtefactsFacade;
import vi.mdf.nodsl.modeling.internal.serialization.event.IReadModelListener;

/**
 * Simple implementation of {@link IReadModelListener}, that informs the {@link IIncompletelyLoadedArtefactsFacade} about new artefacts of lazy loading classes
 */
public class NewArtefactsToUnloadListener implements IReadModelListener {
	/**
	 * Receives every new artefact of a lazy-loading class; the constructor does not check it for
	 * null.
	 */
	private IIncompletelyLoadedArtefactsFacade _facade;

	public NewArtefactsToUnloadListener(final IIncompletelyLoadedArtefactsFacade facade) {
		_facade = facade;
	}

	@Override
	public void relationCreated(final MDFRelationInfo relationInfo, final String fromXmiId, final String toXmiId, final int index, final boolean fromImport) {
		// do nothing, since only artifacts are interesting
	}

	/**
	 * Artefacts of other classes are ignored, so only lazy-loading classes are handed on to be
	 * unloaded.
	 */
	@Override
	public void artifactCreated(final MDFObject mdfObject) {
		if (mdfObject.mdfGetClass().mdfIsTriggeredLazyLoading()) {
			_facade.addToUnload(mdfObject);
		}
	}
}
