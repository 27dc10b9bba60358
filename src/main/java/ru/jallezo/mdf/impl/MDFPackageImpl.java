/*
 * Base for packages that find and cache the MOF meta object describing them. refMetaObject
 * resolves it lazily and stores it in metaobject, and clearMetaObject drops the cached value. A
 * package with no immediate package looks up its MOF name among the roots of the repository's meta
 * model. A nested package looks its name up in its parent's meta object "contents", and uses the
 * matching entry's imported namespace. getMetaObject passes class-based lookups to the outermost
 * package.
 */
package ru.jallezo.mdf.impl;

import com.elredor.generalStore.model.IModelBridge;

import java.util.Collection;

import javax.jmi.model.Import;
import javax.jmi.reflect.RefAssociation;
import javax.jmi.reflect.RefBaseObject;
import javax.jmi.reflect.RefObject;
import javax.jmi.reflect.RefPackage;

import ru.jallezo.mdf.ext.MDFBaseObject;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.MDFPackage;

import vi.mdf.nodsl.base.ReferencedByCodeGenerator;

@ReferencedByCodeGenerator(since="?")
public abstract class MDFPackageImpl extends MDFBaseObjectImpl implements MDFPackage {

	/**
	 * Filled by refMetaObject. A null result is not distinguished from "not yet resolved", so a
	 * lookup that found nothing is retried on every call.
	 */
	private RefObject metaobject;

	@ReferencedByCodeGenerator(since="?")
	protected MDFPackageImpl() {
	}

	@ReferencedByCodeGenerator(since="?")
	protected MDFPackageImpl(final MDFOutermostPackageImpl repository) {
		super(repository);
	}

	@Override
	public RefObject refMetaObject() {
		if (this.metaobject == null) {
			final RefPackage immediatePackage = this.refImmediatePackage();
			// A package without an immediate package is top-level, so its meta object is sought
			// among the meta model's roots.
			if (immediatePackage == null) {
				final MDFOutermostPackage theMetaModel = this.repository.getMetaModel();
				if (theMetaModel == null) {
					// Without a loaded meta model the call fails. The message carries the bridge's
					// meta model definition, or "<<unknown>>" when there is no bridge.
					final IModelBridge<?, ?, ?, ?> meta_bridge = mdfGetOutermostPackage().getBridge();
					String metamodelname = "<<unknown>>";
					if (meta_bridge != null) {
						metamodelname = meta_bridge.getMetaModelDefinition();
					}
					throw new RuntimeException(new StringBuilder("the meta model is not loaded:").append(metamodelname).toString());
				}
				this.metaobject = MDFOutermostPackageImpl.lookup(theMetaModel.getRoots(), this.mdfGetMofName());
			} else {
				final RefObject parentMetaObject = immediatePackage.refMetaObject();
				if (parentMetaObject != null) {
					// The parent's meta object lists this package under "contents" by MOF name.
					// The entry is cast to Import, and the meta object is the namespace it
					// imports.
					final Collection contents = (Collection) ((MDFObject) parentMetaObject).mdfGetValue("contents");
					final RefObject refObj = MDFOutermostPackageImpl.lookup(contents, this.mdfGetMofName());
					// If the parent meta object or the entry is missing, metaobject stays null and
					// null is returned.
					if (refObj != null) {
						this.metaobject = ((Import) refObj).getImportedNamespace();
					}
				}
			}
		}
		return this.metaobject;
	}

	/* ********** RefPackage ********** */

	@Override
	public abstract String mdfGetMofName();

	@Override
	public Collection refVerify(final boolean dummy) {
		throw new RuntimeException();
	}

	@Override
	public MDFBaseObject getMetaObject(final Class<? extends RefBaseObject> clazz) {
		// Assumes refOutermostPackage returns an MDFOutermostPackage, since the cast would fail
		// otherwise.
		return ((MDFOutermostPackage) this.refOutermostPackage()).getMetaObject(clazz);
	}

	public Collection refGetAllAssociations() {
		return null;
	}

	public RefAssociation refGetAssociation(final RefObject association) {
		return null;
	}

	public RefAssociation refGetAssociation(final String associationName) {
		return null;
	}

	public String getNsURI() {
		return null;
	}

	/**
	 * Clears the cached meta object.
	 */
	public final void clearMetaObject() {
		// After this, the next refMetaObject call resolves again from the current meta model.
		this.metaobject = null;
	}

}
