/*
 * Holds one FileExtension model element with two string attributes, extension and mimeType. It
 * also holds a mofFiles reference to MofFile objects, which is kept in step with the
 * fileExtensions list on each MofFile. Each attribute setter wraps its change in
 * operationStarted/operationFinished and records the old and new values for undo when needUndo()
 * is true. Changes to the mofFiles list come back through elementAdded and elementRemoved, which
 * update the link on the MofFile side and log an undo entry. The name-based and id-based accessors
 * map features onto these members and pass unknown ones to MOFModelElementImpl.
 */
package ru.jallezo.mdf.mof.impl.model;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jmi.model.FileExtension;
import javax.jmi.model.FileExtensionClass;
import javax.jmi.model.MofFile;

import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFFeatureListWrapper;
import ru.jallezo.mdf.impl.MDFListImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import ru.jallezo.mdf.impl.MDFRelationInfo;

/**
 * Implementation of class FileExtension
 */
public class MOFFileExtensionImpl extends MOFModelElementImpl implements FileExtension {

	// feature ids used by mdfSetValueByID and the list callbacks
	private static final int mimeTypeId = 316660930;
	/**
	 * These ids are case labels in mdfSetValueByID, elementAdded and elementRemoved, so they must
	 * all differ. An id equal to one that a superclass handles would be caught here before the
	 * default branch could reach it.
	 */
	private static final int mofFilesId = 484973443;
	private static final int extensionId = 1633051505;

	/**
	 * Key under which the mofFiles list is stored in the maps filled by mdfGetReferences and
	 * mdfGetReferencesInternal.
	 */
	private static final String mofFilesName = "Model.FileExtension.mofFiles";

	public MOFFileExtensionImpl(MDFOutermostPackageImpl outermostPackage) {
		super(outermostPackage);
	}

	/** Constructor of the reader: an object read from a serialized model, with its UUID and XMI id. */
	protected MOFFileExtensionImpl(MDFOutermostPackageImpl repository, String uuid, String xmiid) {
	    super(repository, uuid, xmiid);
	}

	/**
	 * Copies extension and mimeType from srcarg. It then makes every MofFile that lists srcarg in
	 * its fileExtensions point at this object instead, at the same position. Nothing beyond the
	 * superclass copy happens unless srcarg is a FileExtension and baseClass is FileExtension or a
	 * subtype. The cast assumes srcarg is a MOFFileExtensionImpl.
	 */
	protected void mdfReplaceData(MDFObject srcarg, Class baseClass) {
		super.mdfReplaceData(srcarg, baseClass);

		if (srcarg instanceof FileExtension && FileExtension.class.isAssignableFrom(baseClass)) {
			MOFFileExtensionImpl src = (MOFFileExtensionImpl) srcarg;

			setExtension(src.getExtension());
			setMimeType(src.getMimeType());
			// Loops over an array copy of src's mofFiles, so changes to that list while entries
			// are being replaced cannot disturb the loop.
			for (MofFile mofFile : src.getMofFiles().toArray(new MofFile[0])) {
				// indexOf finds the slot that holds src, and set reuses that slot, so the order of
				// the file's extensions is kept.
				int pos = mofFile.getFileExtensions().indexOf(src);
				mofFile.getFileExtensions().set(pos, this);
			}

			return;
		}
	}

	/**
	 * Removes a null entry from the set returned by the superclass and returns that same set
	 * object.
	 */
	public Set mdfGetElementContents() {
		Set ret = super.mdfGetElementContents();
		ret.remove(null);

		return ret;
	}

	public Class mdfGetInterfaceClass() {
		return javax.jmi.model.FileExtension.class;
	}

	/**
	 * Empties the mofFiles reference before the inherited cleanup runs.
	 */
	protected void cleanup() {
		getMofFiles().clear();
		super.cleanup();
	}

	public void canBeElementAdded(MDFListImpl list, int collectionId, Object newElement) {
		super.canBeElementAdded(list, collectionId, newElement);
	}

	public void canBeElementRemoved(MDFListImpl list, int collectionId, Object newReference) {
		super.canBeElementRemoved(list, collectionId, newReference);
	}

	/**
	 * Only the two string attributes can be set by name here. The value must be a String or null,
	 * or the cast throws ClassCastException. Every other name, mofFiles included, goes to the
	 * superclass.
	 */
	public void mdfSetValue(String feature, Object value) {
		if ("extension".equals(feature)) {
			setExtension((String) value);
			return;
		}
		if ("mimeType".equals(feature)) {
			setMimeType((String) value);
			return;
		}
		super.mdfSetValue(feature, value);
	}

	/**
	 * The mofFiles case assigns the given List straight to the backing field, with no list
	 * callbacks and no undo logging. After that, getMofFiles returns that list.
	 */
	public void mdfSetValueByID(int collectionId, Object value) {
		switch (collectionId) {
			case mimeTypeId:
				setMimeType((String) value);
				break;
			case mofFilesId:
				mofFileList = (List) value;
				break;
			case extensionId:
				setExtension((String) value);
				break;
			default:
				super.mdfSetValueByID(collectionId, value);
		}
	}

	public Class mdfGetFeatureType(String feature) {
		if ("extension".equals(feature))
			return String.class;
		if ("mimeType".equals(feature))
			return String.class;
		return super.mdfGetFeatureType(feature);
	}

	/**
	 * mofFiles is a multi-valued reference, so it is described here by its element type, MofFile,
	 * and does not appear in mdfGetFeatureType.
	 */
	public Class mdfGetFeatureElementType(String feature) {
		if ("mofFiles".equals(feature))
			return MofFile.class;
		return super.mdfGetFeatureElementType(feature);
	}

	public Object mdfGetValue(String feature) {
		if ("extension".equals(feature))
			return getExtension();
		if ("mimeType".equals(feature))
			return getMimeType();
		if ("mofFiles".equals(feature))
			return getMofFiles();
		return super.mdfGetValue(feature);
	}

	/**
	 * position is an index into the current mofFiles list, so an out-of-range value throws
	 * IndexOutOfBoundsException, as List.get specifies.
	 */
	public Object mdfGetValueAt(String feature, int position) {
		if ("mofFiles".equals(feature))
			return getMofFiles().get(position);
		return super.mdfGetValueAt(feature, position);
	}

	/**
	 * A removed element adds nothing, not even the superclass entries. Otherwise the live mofFiles
	 * list is stored under mofFilesName before the superclass adds its own references.
	 */
	public void mdfGetReferences(Map theElements) {
		if (mdfIsRemoved())
			return;
		theElements.put(mofFilesName, getMofFiles());
		super.mdfGetReferences(theElements);
	}

	public void mdfRemoveValue(String feature, Object existingValue) {
		if ("mofFiles".equals(feature)) {
			getMofFiles().remove(existingValue);
			return;
		}
		super.mdfRemoveValue(feature, existingValue);
	}

	/**
	 * Unlike mdfGetReferences, this skips the removed check and stores the list's internal backing
	 * list. The cast requires getMofFiles to return an MDFListImpl.
	 */
	public void mdfGetReferencesInternal(Map<String, Object> theElements) {
		theElements
				.put(mofFilesName, ((MDFListImpl) getMofFiles()).internalGetList());
		super.mdfGetReferencesInternal(theElements);
	}

	private MDFClass thisCls = null;

	/**
	 * Looks up the FileExtensionClass proxy on the first call and keeps it in thisCls for later
	 * calls.
	 */
	public javax.jmi.reflect.RefClass refGetClass() {
		if (thisCls == null) {
			thisCls = (MDFClass) repository.getMetaObject(FileExtensionClass.class);
		}
		return thisCls;
	}

	// =============================================
	// implementation of mimeType attribute
	// =============================================
	private String mimeType;

	/**
	 * Reflective handle to setMimeType. It is passed to logPropertySet so that the undo entry
	 * names this setter alongside the old and new values.
	 */
	private static final java.lang.reflect.Method setMimeTypeMethod = mdfGetMethod1(
			MOFFileExtensionImpl.class, "setMimeType", String.class);

	/**
	 * checkExists runs before operationStarted, so that check happens outside any open operation.
	 * The finally block pairs operationStarted with operationFinished even if logging throws. The
	 * comparison is by reference: setting "text/xml" over "text/plain" stores the new value and,
	 * with undo on, logs ("text/plain", "text/xml"), while passing the same String object again
	 * changes and logs nothing.
	 */
	public void setMimeType(String newValue) {
		checkExists();
		operationStarted();
		try {
			if (mimeType != newValue) {
				String savedValue = mimeType;
				mimeType = newValue;
				if (needUndo()) {
					logPropertySet(setMimeTypeMethod, savedValue, newValue);
				}
			}
		} finally {
			operationFinished();
		}
	}

	public String getMimeType() {
		checkExists();
		return mimeType;
	}

	// =============================================
	// implementation of extension attribute
	// =============================================
	private String extension = null;

	private static final java.lang.reflect.Method setExtensionMethod = mdfGetMethod1(
			MOFFileExtensionImpl.class, "setExtension", String.class);

	/**
	 * Follows the same steps as setMimeType: existence check, paired operation calls, a reference
	 * comparison, and an undo entry through setExtensionMethod only when the stored object
	 * changes.
	 */
	public void setExtension(String newValue) {
		checkExists();
		operationStarted();
		try {
			if (extension != newValue) {
				String savedValue = extension;
				extension = newValue;
				if (needUndo()) {
					logPropertySet(setExtensionMethod, savedValue, newValue);
				}
			}
		} finally {
			operationFinished();
		}
	}

	public String getExtension() {
		checkExists();
		return extension;
	}

	// =============================================
	// implementation of mofFiles reference
	// =============================================
	private List<MofFile> mofFileList = null;

	/**
	 * Relation descriptor handed to the list wrapper in getMofFiles. Its name is "mofFiles" joined
	 * with the id, giving "mofFiles484973443". getRelationId returns mofFilesId, the id that
	 * elementAdded and elementRemoved match on.
	 */
	private static final MDFRelationInfo mofFiles = new MDFRelationInfo(
			"mofFiles" + mofFilesId, null, 0, null, null, null, Collections.emptySet(),
			Collections.emptySet()) {
		public int getRelationId() {
			return mofFilesId;
		}
	};

	/**
	 * Until mdfSetValueByID installs a list, each call returns a new MDFFeatureListWrapper over
	 * this object and the mofFiles descriptor. Callers therefore get a different list object on
	 * each call.
	 */
	public List<MofFile> getMofFiles() {

		checkExists();

		if (mofFileList == null) {
			return new MDFFeatureListWrapper(this, mofFiles);
		} else {

			return mofFileList;
		}

	}

	/**
	 * When a MofFile is added to mofFiles, this first records this object on the MofFile's side.
	 * Then, if undo is on, it logs the add at that position with remove as its inverse. Other
	 * collection ids go to the superclass. The cast requires the new element to be a
	 * MOFMofFileImpl.
	 */
	public void elementAdded(MDFListImpl list, int collectionId, int position,
							 Object newElement) {
		switch (collectionId) {
			case mofFilesId:
				((MOFMofFileImpl) newElement).internalRefByFileExtensions1879054845(this);
				if (this.needUndo()) {
					logItemAddAt(((MDFListImpl) getMofFiles()), _addAtMethod,
							_removeAtMethod, newElement, position);
				}

				break;
			default:
				super.elementAdded(list, collectionId, position, newElement);
		}
	}

	/**
	 * Mirrors elementAdded: it removes this object from the MofFile's side and logs the removal at
	 * that position with add as its inverse.
	 */
	public void elementRemoved(MDFListImpl list, int collectionId, int position,
							   Object removedObject) {
		switch (collectionId) {
			case mofFilesId:
				((MOFMofFileImpl) removedObject).internalUnrefByFileExtensions1879054845(this);
				if (this.needUndo()) {
					logItemRemoveAt(((MDFListImpl) getMofFiles()), _removeAtMethod,
							_addAtMethod, removedObject, position);
				}

				break;
			default:
				super.elementRemoved(list, collectionId, position, removedObject);
		}
	}

	/**
	 * Adds arg to this object's mofFiles list through internalAdd; the method's numeric suffix
	 * equals mofFilesId.
	 */
	public void internalRefByMofFiles484973443(MofFile arg) {
		((MDFListImpl) getMofFiles()).internalAdd(arg);
	}

	/**
	 * Removes arg from this object's mofFiles list through internalRemove, the counterpart of
	 * internalRefByMofFiles484973443.
	 */
	public void internalUnrefByMofFiles484973443(MofFile arg) {
		((MDFListImpl) getMofFiles()).internalRemove(arg);
	}

}
