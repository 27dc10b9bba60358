/*
 * Applies one recorded attribute change to a model element. It finds the element by a UUID built
 * from the container, the root flag and the element id. It then sets the attribute while container
 * synchronization is bypassed and authority is temporarily enabled. Afterwards it detaches the
 * refused-action listener and, if that listener recorded a refusal, throws an access-authority
 * exception naming the element.
 */
package vellavex.core.mm.container;

import vellavex.utilities.concurrent.ICallable;

import com.elredor.generalStore.model.GIllegalModelAccessAuthorityException;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

class AttributeChangeCallable
	implements
		ICallable<Void, RuntimeException>{

	private final MDFOutermostPackage outermostPackage;
	private final MContainer container;
	private final boolean root;
	private final String elementUUID;
	private final MContainerTypeImpl.RefusedActionListener refusedActionListener;
	private final MContainerImpl containerImpl;
	private final MDFAttributeChange mdfAttributeChange;

	AttributeChangeCallable(
		final MDFOutermostPackage outermostPackage,
		final MContainer container,
		final boolean root,
		final String elementUUID,
		final MContainerTypeImpl.RefusedActionListener refusedActionListener,
		final MContainerImpl containerImpl,
		final MDFAttributeChange mdfAttributeChange
	) {
		this.outermostPackage = outermostPackage;
		this.container = container;
		this.root = root;
		this.elementUUID = elementUUID;
		this.refusedActionListener = refusedActionListener;
		this.containerImpl = containerImpl;
		this.mdfAttributeChange = mdfAttributeChange;
	}

	@Override
	public Void call() {
	// The element is looked up before the unsynchronized block, so the inner callable only writes.
	final MDFObject destinationObject =
		this.outermostPackage.getElementByUUID(
			MDFObjectUtil.composeUUID(
				this.container, this.root, this.elementUUID));
	try {
		this.containerImpl.runWithoutSynchronization(new Runnable() {
			@Override
			public void run() {
				((MDFOutermostPackageImpl)AttributeChangeCallable.this.outermostPackage).
				runWithTemporaryEnabledAuthority(
									 new ICallable<Void, RuntimeException>() {

					@Override
					public Void call() {
						// When no element matches the composed UUID, no value is set.
						if (destinationObject != null) {
							destinationObject.mdfSetValue(
								AttributeChangeCallable.this.mdfAttributeChange._attributeName,
								AttributeChangeCallable.this.mdfAttributeChange._newValue);
						}
						return null;
					}
				});
			}
		});
	}
	finally {
		// Running this in finally detaches the listener even if the write throws.
		this.outermostPackage.removeMDFRefusedActionListener(
			this.refusedActionListener);
	}
	// A refusal is reported only after the listener is detached, with the element's name and UUID
	// in the message.
	if (this.refusedActionListener.hasActionRefused()) {
		throw new GIllegalModelAccessAuthorityException(
			Messages.getString(
			"MContainerTypeImpl.illegalModelAccessAuthority", //$NON-NLS-1$
			destinationObject.refGetElementName(), destinationObject.getUUID()),
			destinationObject);
	}
	return null;
	}
}
