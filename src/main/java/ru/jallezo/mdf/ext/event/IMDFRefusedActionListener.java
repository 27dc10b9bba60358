package ru.jallezo.mdf.ext.event;

/**
 * Listener on refused actions of an outermost package (addMDFRefusedActionListener). Each kind
 * of refused action has its own method.
 */
public interface IMDFRefusedActionListener
{
	void refusedObjectChange(MDFRefusedObjectChangeAction action);

	void refusedObjectAccess(MDFRefusedObjectAccessAction action);

	void refusedObjectAccess(MDFRefusedObjectProxyAccessAction action);

	void refusedMetaClassChange(MDFRefusedMetaClassChangeAction action);

	void refusedMetaClassAccess(MDFRefusedMetaClassAccessAction action);

	/**
	 * @param reason why the change was refused
	 */
	void refusedFeatureChange(MDFRefusedFeatureChangeAction action, RefuseReason reason);

	void refusedFeatureAccess(MDFRefusedFeatureAccessAction action);

	void refusedDueReadOnly(MDFRefusedReadOnlyAction action);

	void refusedDueMissingLock(MDFRefusedMissingLockAction action);

	void refusedDueMissingSharedLock(MDFRefusedMissingSharedLockAction action);

	void refusedDueAlreadyDeleted(MDFRefusedAlreadyDeletedAction action);

	void refusedDueNoDynamicLoadInOffline(MDFRefusedNoDynamicLoadInOfflineAction action);

	void refusedDueToDisabledDynamicLoad(MDFRefusedDisabledDynamicLoadAction action);

	void refusedDueToReadOnlyAttribute(MDFRefusedReadOnlyAttributeAction action);

	void refusedCreationAccess(MDFRefusedCreationAccessAction action);

	/**
	 * @return true if the listener wants only the refusals of the thread that registered it,
	 *         false for the refusals of all threads
	 */
	boolean monitorCallingThreadOnly();
}
