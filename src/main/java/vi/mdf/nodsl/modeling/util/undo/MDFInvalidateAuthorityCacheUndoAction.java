package vi.mdf.nodsl.modeling.util.undo;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.undo.MDFUndoableAction;
import ru.jallezo.mdf.impl.mdfobject.RightsManagementCacheInvalidator;

import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;

/**
 * Undo action for a change that invalidated the rights cache of an object and its subtree: undo
 * and redo invalidate it again, since the rights depend on the state undo or redo restores.
 */
public class MDFInvalidateAuthorityCacheUndoAction implements MDFUndoableAction
{
	private final MDFObject _mdfObject;

	public MDFInvalidateAuthorityCacheUndoAction(MDFObject mdfObject)
	{
		_mdfObject = mdfObject;
	}

	@Override
	public void undo()
	{
		// Undo and redo both just drop the cached rights, since the restored state decides them
		// anew.
		invalidate();
	}

	@Override
	public void redo()
	{
		invalidate();
	}

	private void invalidate()
	{
		// The outermost package must be an internal package, or the cast fails.
		RightsManagementCacheInvalidator.invalidateHierarchical(_mdfObject, (IInternalMDFOutermostPackage) _mdfObject.mdfGetOutermostPackage());
	}
}
