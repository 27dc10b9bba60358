package com.elredor.generalStore.model.transfer;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;

/**
 * A transfer (copy or move) of model objects under a new parent, e.g. by cut and paste.
 */
public interface GModelTransfer
{
	/**
	 * @return true if the objects of the transfer may be pasted under the parent
	 */
	boolean canBePasted(MDFObject parent);

	/**
	 * Pastes all objects of the transfer under the parent.
	 */
	boolean paste(MDFObject parent);

	boolean paste(MDFObject parent, IProgressMonitor monitor);

	/**
	 * Pastes only the selected objects of the transfer.
	 */
	boolean paste(MDFObject parent, Collection<MDFObject> selection);

	/**
	 * Like the selection paste, and reports progress to the monitor.
	 */
	boolean paste(MDFObject parent, Collection<MDFObject> selection, IProgressMonitor monitor);

	/**
	 * @return the element whose parent changes when the given element is pasted
	 */
	MDFObject checkForChangingParent(MDFObject element);

	/**
	 * @return the elements created by the last paste
	 */
	List<MDFObject> getCreatedElements();

	/**
	 * Sets the constraints that decide which objects may move where and which roles are left out.
	 */
	void setConfig(IGModelTransferConstrains constraints);

	/**
	 * These actions run after objects were moved by this transfer.
	 */
	void setPostActions(IGCopyMovePostActions[] postActions);

	void setIsImport(boolean isImport);

	void setImportPartly(boolean importPartly);

	List<String> getUUIDsOfElementsInTransfer();

	void setIsFileMode(boolean isFileMode);

	void setIsCreateNewUUID(boolean createNewUUID);

	MDFOutermostPackage getOrigOutermostPackage();

	/**
	 * @return the old UUID of each pasted object that got a new UUID, by new UUID
	 */
	Map<String, String> getUuidReplacementMapNewToOld();
}
