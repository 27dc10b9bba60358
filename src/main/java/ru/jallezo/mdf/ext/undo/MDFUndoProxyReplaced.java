/*
 * Undoable action that puts a proxy back into a role of a featured object. Undo inserts it into a
 * list-valued role at the recorded position, or sets it as the value of a single-valued role.
 * redoWithFlags does nothing.
 */
package ru.jallezo.mdf.ext.undo;

import vellavex.mdf.AbstractMDFObjectProxy;

import java.util.List;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl.MDFAutoCloseable;
import ru.jallezo.mdf.ext.MDFFeatured;

import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;
import vi.mdf.nodsl.modeling.util.undo.AbstractModelChangingMDFUndoableAction;

public class MDFUndoProxyReplaced
	extends AbstractModelChangingMDFUndoableAction
{
	public MDFUndoProxyReplaced(
		MDFFeatured featuredObject, String roleName,
		AbstractMDFObjectProxy proxy, int pos)
	{
		super((IInternalMDFOutermostPackage) featuredObject.mdfGetOutermostPackage());

		_proxy = proxy;
		_featuredObject = featuredObject;
		_pos = pos;
		_roleName = roleName;
		_outermostPackage = (IInternalMDFOutermostPackage) featuredObject.mdfGetOutermostPackage();
	}

	@Override
	public void undo()
	{
		// Try-with-resources closes the block even if the reinsertion throws, so dynamic loading
		// stays disabled only while the role value is read and changed.
		try (MDFAutoCloseable dynamicLoadDisabledBlock = _outermostPackage.execWithDynamicLoadDisabled())
		{
			Object value = _featuredObject.mdfGetValue(_roleName);

			if (value instanceof List<?>)
			{
				// A negative position means append: pos 2 inserts at index 2 and shifts later
				// elements, while pos -1 adds at the end.
				if (_pos >= 0)
					((List) value).add(_pos, _proxy);
				else
					((List) value).add(_proxy);
			}
			else
			{
				_featuredObject.mdfSetValue(_roleName, _proxy);
			}
		}
	}

	@Override
	public final void redoWithFlags()
	{
		// intentionally empty
	}

	@Override
	public IInternalMDFOutermostPackage getOutermostPackage()
	{
		return _outermostPackage;
	}

	private String _roleName;
	private AbstractMDFObjectProxy _proxy;
	private int _pos;
	private MDFFeatured _featuredObject;
	private IInternalMDFOutermostPackage _outermostPackage;
}
