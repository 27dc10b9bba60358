package ru.jallezo.mdf.ext.undo;

import vellavex.mdf.AbstractMDFObjectProxy;

import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * This undoable action represents an MDFUndoableAction for the replacement of a MDFObject proxy
 * in the outermost package.
 */
public class MDFUndoProxyReplacedInOutermost
	implements MDFUndoableAction
{
	public MDFUndoProxyReplacedInOutermost(
		MDFOutermostPackage outermostPackage, AbstractMDFObjectProxy proxy)
	{
		_proxy = proxy;
		// The cast requires the package implementation; any other MDFOutermostPackage fails here
		// with ClassCastException.
		_outermostPackage = (MDFOutermostPackageImpl) outermostPackage;
	}

	/**
	 * Undo restores the replaced proxy in the package maps; redo deletes it again by its XMI id.
	 */
	@Override
	public void undo()
	{
		_outermostPackage.addProxyToMaps(_proxy);
	}

	@Override
	public void redo()
	{
		_outermostPackage.deleteProxy(_proxy.getXmiid());
	}

	private MDFOutermostPackageImpl _outermostPackage;
	private AbstractMDFObjectProxy _proxy;
}
