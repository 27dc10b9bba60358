package vi.mdf.nodsl.modeling.util.event;

import ru.jallezo.mdf.ext.event.IMDFRefusedActionListener;
import ru.jallezo.mdf.ext.event.MDFRefusedAlreadyDeletedAction;
import ru.jallezo.mdf.ext.event.MDFRefusedCreationAccessAction;
import ru.jallezo.mdf.ext.event.MDFRefusedDisabledDynamicLoadAction;
import ru.jallezo.mdf.ext.event.MDFRefusedFeatureAccessAction;
import ru.jallezo.mdf.ext.event.MDFRefusedFeatureChangeAction;
import ru.jallezo.mdf.ext.event.MDFRefusedMetaClassAccessAction;
import ru.jallezo.mdf.ext.event.MDFRefusedMetaClassChangeAction;
import ru.jallezo.mdf.ext.event.MDFRefusedMissingLockAction;
import ru.jallezo.mdf.ext.event.MDFRefusedMissingSharedLockAction;
import ru.jallezo.mdf.ext.event.MDFRefusedNoDynamicLoadInOfflineAction;
import ru.jallezo.mdf.ext.event.MDFRefusedObjectAccessAction;
import ru.jallezo.mdf.ext.event.MDFRefusedObjectChangeAction;
import ru.jallezo.mdf.ext.event.MDFRefusedObjectProxyAccessAction;
import ru.jallezo.mdf.ext.event.MDFRefusedReadOnlyAction;
import ru.jallezo.mdf.ext.event.MDFRefusedReadOnlyAttributeAction;
import ru.jallezo.mdf.ext.event.RefuseReason;

/**
 * Base for listeners that are interested in some kinds of refused actions only: every kind is
 * ignored unless overridden.
 */
public abstract class AbstractMDFRefusedActionListener implements IMDFRefusedActionListener
{
	/**
	 * Each kind has an empty body so a subclass overrides only the kinds it handles; the
	 * listener's concrete subclasses compile only if every method of the interface has a body here
	 * or in them.
	 */
	@Override
	public void refusedObjectChange(MDFRefusedObjectChangeAction action)
	{
		// not of interest to this listener
	}

	@Override
	public void refusedObjectAccess(MDFRefusedObjectAccessAction action)
	{
		// not of interest to this listener
	}

	/**
	 * Overload for proxy access: overriding the other refusedObjectAccess does not catch these
	 * actions.
	 */
	@Override
	public void refusedObjectAccess(MDFRefusedObjectProxyAccessAction action)
	{
		// not of interest to this listener
	}

	@Override
	public void refusedMetaClassChange(MDFRefusedMetaClassChangeAction action)
	{
		// not of interest to this listener
	}

	@Override
	public void refusedMetaClassAccess(MDFRefusedMetaClassAccessAction action)
	{
		// not of interest to this listener
	}

	/**
	 * The only kind that also gets a RefuseReason; an override needs both parameters or it is a
	 * new method that is never called.
	 */
	@Override
	public void refusedFeatureChange(MDFRefusedFeatureChangeAction action, RefuseReason reason)
	{
		// not of interest to this listener
	}

	@Override
	public void refusedFeatureAccess(MDFRefusedFeatureAccessAction action)
	{
		// not of interest to this listener
	}

	@Override
	public void refusedDueReadOnly(MDFRefusedReadOnlyAction action)
	{
		// not of interest to this listener
	}

	@Override
	public void refusedDueMissingLock(MDFRefusedMissingLockAction action)
	{
		// not of interest to this listener
	}

	@Override
	public void refusedDueMissingSharedLock(MDFRefusedMissingSharedLockAction action)
	{
		// not of interest to this listener
	}

	@Override
	public void refusedDueAlreadyDeleted(MDFRefusedAlreadyDeletedAction action)
	{
		// not of interest to this listener
	}

	@Override
	public void refusedDueNoDynamicLoadInOffline(MDFRefusedNoDynamicLoadInOfflineAction action)
	{
		// not of interest to this listener
	}

	@Override
	public void refusedDueToDisabledDynamicLoad(MDFRefusedDisabledDynamicLoadAction action)
	{
		// not of interest to this listener
	}

	@Override
	public void refusedDueToReadOnlyAttribute(MDFRefusedReadOnlyAttributeAction action)
	{
		// not of interest to this listener
	}

	@Override
	public void refusedCreationAccess(MDFRefusedCreationAccessAction action)
	{
		// not of interest to this listener
	}

	/** By default only refusals in the thread that registered the listener are reported. */
	@Override
	public boolean monitorCallingThreadOnly()
	{
		// A subclass returns false to also hear refusals from threads other than the registering
		// one.
		return true;
	}
}
