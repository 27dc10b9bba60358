package com.elredor.generalStore.model.transfer;

import java.util.List;

import javax.jmi.reflect.RefObject;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Runs after objects were moved by a model transfer.
 */
public interface IGCopyMovePostActions
{
	/**
	 * @param movedObjects the moved objects
	 * @param changedElements the elements changed by the move
	 * @param isImport true if the move is part of an import
	 * @return false if the action failed
	 */
	boolean postMoveAction(List<MDFObject> movedObjects, List<RefObject> changedElements, boolean isImport);
}
