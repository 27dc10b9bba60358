/*
 * Stores seven attributes describing a file on a repository object, adding them on top of
 * MDFFileImpl: file ID, original name, size, checksum, creation time, last-modification time and
 * inferred identity. Each attribute can be reached through its typed getter and setter, through
 * name-based mdfGetValue/mdfSetValue and through metamodel-based refGetValue/refSetValue, and the
 * last two pairs route to the typed accessors. While the repository has a time slice active, a
 * non-shadow object forwards reads and writes to its shadow artifact. Otherwise setters run an
 * access check, undo logging, container sync, change log, modification stamping and a property
 * event. The fields are also serialized in a fixed order, copied on clone and commit, and the
 * backing file on disk is moved when the object's UUID changes.
 */
package ru.jallezo.mdf.impl;

import vellavex.core.mm.container.MContainer;
import vellavex.core.mm.container.MContainerType;
import vellavex.log.Log;
import vellavex.mdf.dblayer.IDynamicLoadService;
import vellavex.mdf.filesupport.IMDFResource;
import vellavex.mdf.filesupport.importexport.FileExportImportHelper;
import vellavex.utilities.concurrent.ICallable;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.jmi.model.AttributeKind;
import javax.jmi.model.AttributeKindEnum;
import javax.jmi.reflect.RefObject;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

import ru.jallezo.mdf.ext.IShadowableObject;
import ru.jallezo.mdf.ext.MDFFile2;
import ru.jallezo.mdf.ext.MDFObject;

/**
 * Abstract, and implements MDFFile2, the type that shadow artifacts are cast to when calls are
 * forwarded during a time slice.
 */
public abstract class MDFFileImpl2 extends MDFFileImpl implements MDFFile2 {
    /**
     * Collects UUID changes while runWithUuidChangeTracking runs. It is created lazily and set
     * back to null once the outermost call has moved the collected files.
     */
    private Map<String, String> uuidChangeMap;
    /**
     * Maps each of the seven file attribute names to its Java value type. mdfGetFeatureType
     * repeats the same names and types, so the two must be kept in step.
     */
    public static final Map<String, Class<?>> FILE_INTERNAL_ATTRIBUTES;

    static {
        // Filled as a local map and published only after wrapping, so the static field never
        // refers to a modifiable map.
        Map<String, Class<?>> temp = new HashMap<String, Class<?>>();
        temp.put("checkSum", String.class);
        temp.put("fileLastModificationTime", Date.class);
        temp.put("fileCreationTime", Date.class);
        // fileSize is listed as the boxed Long, which matches mdfGetFeatureType and the Long cast
        // in mdfSetValue, although the field itself is a primitive long.
        temp.put("fileSize", Long.class);
        temp.put("origFileName", String.class);
        temp.put("fileID", String.class);
        temp.put("inferredIdentity", String.class);
        FILE_INTERNAL_ATTRIBUTES = Collections.unmodifiableMap(temp);
    }


    public MDFFileImpl2(MDFOutermostPackageImpl outermostPackage) {
        super(outermostPackage);
    }

    @Deprecated
    public MDFFileImpl2(MDFOutermostPackageImpl outermostPackage, MContainerType<?> type, boolean isInternal, boolean create) {
        super(outermostPackage, type, isInternal, create);
    }

    protected MDFFileImpl2(MDFOutermostPackageImpl outermostPackage, MContainerType<?> type, boolean isInternal, String uuid) {
        super(outermostPackage, type, isInternal, uuid);
    }

    protected MDFFileImpl2(MDFOutermostPackageImpl outermostPackage, String resourceLocation, String uuid) {
        super(outermostPackage, resourceLocation, uuid);
    }

    /**
     * Name-based read. Each file attribute name goes through its typed getter, so time-slice
     * forwarding and read-access checks still apply, and any other name goes to MDFFileImpl.
     * fileSize comes back autoboxed: for a size of 1024 the result is Long.valueOf(1024).
     */
    public Object mdfGetValue(String name) {
        if ("checkSum".equals(name)) return getCheckSum();
        else if ("origFileName".equals(name)) return getOrigFileName();
        else if ("fileID".equals(name)) return getFileID();
        else if ("fileSize".equals(name)) return getFileSize();
        else if ("fileCreationTime".equals(name)) return getFileCreationTime();
        else if ("fileLastModificationTime".equals(name)) return getFileLastModificationTime();
        else if ("inferredIdentity".equals(name)) return getInferredIdentity();
        else return super.mdfGetValue(name);
    }


    /**
     * Resets the file attributes to their initial values through the public setters rather than by
     * assigning fields. Each reset therefore passes through the normal access, undo, sync and
     * event handling. Fields already at their initial value are skipped.
     */
    protected void cleanup() {
        if (checkSum != null) setCheckSum(null);
        if (origFileName != null) setOrigFileName(null);
        if (fileId != null) setFileID(null);
        if (fileSize != 0) setFileSize(0);
        if (inferredIdentity != null) setInferredIdentity(null);

        // A stored time is treated as needing a reset when any of its five bytes is non-zero. Only
        // when all five are zero is the setter skipped.
        if (creationTimeByte0 != 0 || creationTimeByte1 != 0 || creationTimeByte2 != 0 || creationTimeByte3 != 0 || creationTimeByte4 != 0)
            setFileCreationTime(null);
        if (modificationTimeByte0 != 0 || modificationTimeByte1 != 0 || modificationTimeByte2 != 0 || modificationTimeByte3 != 0 || modificationTimeByte4 != 0)
            setFileLastModificationTime(null);
        // The file fields are cleared before MDFFileImpl runs its own cleanup.
        super.cleanup();
    }

    /**
     * Name-based write that mirrors mdfGetValue. The value is cast to the attribute's type, so a
     * value of the wrong type raises ClassCastException, and a null fileSize raises
     * NullPointerException when it is unboxed. Names that are not listed go to MDFFileImpl.
     */
    public void mdfSetValue(String name, Object value) {
        if ("checkSum".equals(name)) setCheckSum((String) value);
        else if ("fileLastModificationTime".equals(name)) setFileLastModificationTime((Date) value);
        else if ("fileCreationTime".equals(name)) setFileCreationTime((Date) value);
        else if ("fileSize".equals(name)) setFileSize(((Long) value).longValue());
        else if ("origFileName".equals(name)) setOrigFileName((String) value);
        else if ("fileID".equals(name)) setFileID((String) value);
        else if ("inferredIdentity".equals(name)) setInferredIdentity((String) value);
        else super.mdfSetValue(name, value);
    }


    /**
     * Sets the time only when checkGuard accepts the given principal. If it does not, the call
     * silently does nothing.
     */
    public void mdfSetFileLastModificationTime(Date value, Object principal) {
        if (checkGuard(principal)) setFileLastModificationTime(value);
    }

    public Date mdfGetFileLastModificationTime() {
        return getFileLastModificationTime();
    }

    /**
     * The guarded setter for the creation time works the same way as the one for the modification
     * time.
     */
    public void mdfSetFileCreationTime(Date value, Object principal) {
        if (checkGuard(principal)) setFileCreationTime(value);
    }

    public Date mdfGetFileCreationTime() {
        return getFileCreationTime();
    }

    /**
     * Metamodel-based read. The attribute is matched by its qualified name in commoncore
     * AbstractFile and handed to the typed getter. fileSize uses getFileSizeObject, so a boxed
     * Long is returned. Unmatched attributes go to MDFFileImpl.
     */
    public Object refGetValue(RefObject attribute) {
        if (MDFBaseObjectImpl.checkQualifiedName(attribute, "commoncore", "AbstractFile", "fileID"))
            return getFileID();
        else if (MDFBaseObjectImpl.checkQualifiedName(attribute, "commoncore", "AbstractFile", "origFileName"))
            return getOrigFileName();
        else if (MDFBaseObjectImpl.checkQualifiedName(attribute, "commoncore", "AbstractFile", "fileSize"))
            return getFileSizeObject();
        else if (MDFBaseObjectImpl.checkQualifiedName(attribute, "commoncore", "AbstractFile", "checkSum"))
            return getCheckSum();

        else if (MDFBaseObjectImpl.checkQualifiedName(attribute, "commoncore", "AbstractFile", "fileCreationTime"))
            return getFileCreationTime();
        else if (MDFBaseObjectImpl.checkQualifiedName(attribute, "commoncore", "AbstractFile", "fileLastModificationTime"))
            return getFileLastModificationTime();
        else if (MDFBaseObjectImpl.checkQualifiedName(attribute, "commoncore", "AbstractFile", "inferredIdentity"))
            return getInferredIdentity();

        else return super.refGetValue(attribute);
    }

    /**
     * Metamodel-based write. fileSize is cast to Long, so the setFileSize(Long) overload is
     * chosen, and that overload throws NullPointerException on null instead of unboxing it.
     */
    public void refSetValue(RefObject attribute, Object value) {
        if (MDFBaseObjectImpl.checkQualifiedName(attribute, "commoncore", "AbstractFile", "fileID"))
            setFileID((String) value);
        else if (MDFBaseObjectImpl.checkQualifiedName(attribute, "commoncore", "AbstractFile", "origFileName"))
            setOrigFileName((String) value);
        else if (MDFBaseObjectImpl.checkQualifiedName(attribute, "commoncore", "AbstractFile", "fileSize"))
            setFileSize((Long) value);
        else if (MDFBaseObjectImpl.checkQualifiedName(attribute, "commoncore", "AbstractFile", "checkSum"))
            setCheckSum((String) value);

        else if (MDFBaseObjectImpl.checkQualifiedName(attribute, "commoncore", "AbstractFile", "fileCreationTime"))
            setFileCreationTime((Date) value);
        else if (MDFBaseObjectImpl.checkQualifiedName(attribute, "commoncore", "AbstractFile", "fileLastModificationTime"))
            setFileLastModificationTime((Date) value);
        else if (MDFBaseObjectImpl.checkQualifiedName(attribute, "commoncore", "AbstractFile", "inferredIdentity"))
            setInferredIdentity((String) value);
        else super.refSetValue(attribute, value);
    }

    /**
     * FileID
     **/
    private String fileId = null;
    /**
     * Reflective handle to setFileID, looked up once when the class loads. It is given to
     * logPropertySet together with the old and new values when undo logging is on.
     */
    private static final Method fileIdSetter;

    static {
        fileIdSetter = mdfGetMethod1(MDFFileImpl2.class, "setFileID", String.class);
    }

    /**
     * During a time slice, a non-shadow object takes the read lock and lets an existing shadow
     * artifact answer. Otherwise it checks that the object exists and returns the local field, or
     * null when read access is denied.
     */
    public final String getFileID() {
        if (this.repository.isTimeSliceActive()) {
            this.checkTimeSliceTransaction(false);
            if (!isShadowObject()) {
                aquireTimeSliceReadLock();
                // The false flag looks the shadow up without creating one. When none exists, the
                // local field below answers instead.
                MDFFile2 shadowArtifact = (MDFFile2) getShadowArtifact(this, false);
                if (shadowArtifact != null) {
                    // The lock is released before delegating, because the finally block below is
                    // not reached on this path.
                    this.releaseTimeSliceReadLock();
                    return shadowArtifact.getFileID();
                }
            }
        }

        // The finally block releases the time-slice read lock on this path as well, including when
        // checkExists throws.
        try {
            checkExists();
            // Denied read access returns null, which cannot be told apart from an unset file ID.
            if (!hasReadAccess("fileID")) return null;
            return fileId;
        } finally {
            releaseTimeSliceReadLock();
        }
    }

    /**
     * When the time slice does not forward the call, the write runs inside an
     * operationStarted4Attribute/operationFinished bracket. A real change sets the field first and
     * then, each only if its flag is on, writes the undo log, syncs the container, writes the
     * change log, stamps the modification data and fires the property event.
     */
    public final void setFileID(String newFileId) {
        if (this.repository.isTimeSliceActive()) {
            this.checkTimeSliceTransaction(true);
            // A non-shadow object passes the write to its shadow artifact, which the true flag
            // creates if needed, and leaves its own field unchanged.
            if (!isShadowObject()) {
                ((MDFFile2) getShadowArtifact(this, true)).setFileID(newFileId);
                return;
            }
        }
        // Denied write access returns silently, before the operation bracket is opened.
        if (!hasWriteAccess("fileID")) return;
        operationStarted4Attribute("fileID", this.fileId, newFileId);
        try {
            // equalsSafely is given nulls as well, and an equal value ends the call here before
            // any side effect. The return still passes through finally, so operationFinished
            // matches the earlier operationStarted4Attribute.
            if (equalsSafely(this.fileId, newFileId)) return;
            String oldValue = this.fileId;
            // The field is updated before logging and events, so anything reading the getter
            // afterwards sees the new value.
            this.fileId = newFileId;
            if (needUndo()) logPropertySet(fileIdSetter, oldValue, newFileId);
            if (needContainerSync())
                syncAttributeChange(this, "fileID", AttributeKindEnum.NON_FINALIZABLE_VERSION_ATTRIBUTE, oldValue, newFileId);
            if (mdfNeedChangeLog())
                mdfChangeLogAttributeChange(this, "fileID", AttributeKindEnum.NON_FINALIZABLE_VERSION_ATTRIBUTE, oldValue, newFileId);
            // Two separate stamps, made only when change documentation is on: lastModificationTime
            // from the systime source and lastModificationUser from the os.login source.
            if (mdfNeedChangeDocumentation()) mdfSetAutoValueLastModification("lastModificationTime", "systime");
            if (mdfNeedChangeDocumentation()) mdfSetAutoValueLastModification("lastModificationUser", "os.login");
            if (needEvent())
                firePropertySet("fileID", AttributeKindEnum.NON_FINALIZABLE_VERSION_ATTRIBUTE, oldValue, newFileId);
        } finally {
            operationFinished();
        }
    }

    /**
     * OrigFileName
     **/
    private String origFileName = null;
    /**
     * Reflective handle to setOrigFileName, used for undo logging.
     */
    private static final Method origFileNameSetter;

    static {
        origFileNameSetter = mdfGetMethod1(MDFFileImpl2.class, "setOrigFileName", String.class);
    }

    /**
     * Uses the same time-slice forwarding, existence check and read-access check as getFileID,
     * here for origFileName.
     */
    public final String getOrigFileName() {
        if (this.repository.isTimeSliceActive()) {
            this.checkTimeSliceTransaction(false);
            if (!isShadowObject()) {
                aquireTimeSliceReadLock();
                MDFFile2 shadowArtifact = (MDFFile2) getShadowArtifact(this, false);
                if (shadowArtifact != null) {
                    this.releaseTimeSliceReadLock();
                    return shadowArtifact.getOrigFileName();
                }
            }
        }

        try {
            checkExists();
            if (!hasReadAccess("origFileName")) return null;
            return origFileName;
        } finally {
            releaseTimeSliceReadLock();
        }
    }

    /**
     * Follows the setFileID pipeline with one extra gate. The change is recorded as
     * VERSION_ATTRIBUTE, whereas setFileID, setFileSize, setCheckSum and the two time setters use
     * NON_FINALIZABLE_VERSION_ATTRIBUTE.
     */
    public final void setOrigFileName(String newOrigFileName) {
        if (this.repository.isTimeSliceActive()) {
            this.checkTimeSliceTransaction(true);
            if (!isShadowObject()) {
                ((MDFFile2) getShadowArtifact(this, true)).setOrigFileName(newOrigFileName);
                return;
            }
        }
        // Unlike the other file setters, this one does nothing unless the object is checked out.
        // The check comes after time-slice forwarding, so forwarded writes are not gated by this
        // object's checkout state.
        if (!mdfIsCheckedOut()) return;
        if (!hasWriteAccess("origFileName")) return;
        operationStarted4Attribute("origFileName", this.origFileName, newOrigFileName);
        try {
            if (equalsSafely(this.origFileName, newOrigFileName)) return;
            String oldValue = this.origFileName;
            this.origFileName = newOrigFileName;
            if (needUndo()) logPropertySet(origFileNameSetter, oldValue, newOrigFileName);
            if (needContainerSync())
                syncAttributeChange(this, "origFileName", AttributeKindEnum.VERSION_ATTRIBUTE, oldValue, newOrigFileName);
            if (mdfNeedChangeLog())
                mdfChangeLogAttributeChange(this, "origFileName", AttributeKindEnum.VERSION_ATTRIBUTE, oldValue, newOrigFileName);
            if (mdfNeedChangeDocumentation()) mdfSetAutoValueLastModification("lastModificationTime", "systime");
            if (mdfNeedChangeDocumentation()) mdfSetAutoValueLastModification("lastModificationUser", "os.login");
            if (needEvent())
                firePropertySet("origFileName", AttributeKindEnum.VERSION_ATTRIBUTE, oldValue, newOrigFileName);
        } finally {
            operationFinished();
        }
    }

    /**
     * FileSize
     **/
    private long fileSize = 0l;
    /**
     * Looked up with the primitive long parameter, so the undo log refers to the long overload and
     * not to setFileSize(Long).
     */
    private static final Method fileSizeSetter;

    static {
        fileSizeSetter = mdfGetMethod1(MDFFileImpl2.class, "setFileSize", long.class);
    }

    /**
     * Uses the same pattern as getFileID. Because the type is primitive, denied read access yields
     * 0 rather than null.
     */
    public final long getFileSize() {
        if (this.repository.isTimeSliceActive()) {
            this.checkTimeSliceTransaction(false);
            if (!isShadowObject()) {
                aquireTimeSliceReadLock();
                MDFFile2 shadowArtifact = (MDFFile2) getShadowArtifact(this, false);
                if (shadowArtifact != null) {
                    this.releaseTimeSliceReadLock();
                    return shadowArtifact.getFileSize();
                }
            }
        }

        try {
            checkExists();
            if (!hasReadAccess("fileSize")) return 0l;
            return fileSize;
        } finally {
            releaseTimeSliceReadLock();
        }
    }

    /**
     * Boxes the size for refGetValue. It never returns null, because getFileSize returns 0 when
     * read access is denied.
     */
    public final Long getFileSizeObject() {
        checkExists();
        return getFileSize();
    }

    /**
     * Not final, unlike most file setters, so subclasses may override it. Primitive values are
     * compared with ==, so equalsSafely is not needed.
     */
    public void setFileSize(long newFileSize) {
        if (this.repository.isTimeSliceActive()) {
            this.checkTimeSliceTransaction(true);
            if (!isShadowObject()) {
                ((MDFFile2) getShadowArtifact(this, true)).setFileSize(newFileSize);
                return;
            }
        }
        if (!hasWriteAccess("fileSize")) return;
        operationStarted4Attribute("fileSize", fileSize, newFileSize);
        try {
            // Setting the value already stored returns here. For example, setting 2048 when
            // fileSize is already 2048 returns before any log or event.
            if (fileSize == newFileSize) return;
            long oldValue = this.fileSize;
            this.fileSize = newFileSize;
            if (needUndo()) logPropertySet(fileSizeSetter, oldValue, newFileSize);
            if (needContainerSync())
                syncAttributeChange(this, "fileSize", AttributeKindEnum.NON_FINALIZABLE_VERSION_ATTRIBUTE, oldValue, newFileSize);
            if (mdfNeedChangeLog())
                mdfChangeLogAttributeChange(this, "fileSize", AttributeKindEnum.NON_FINALIZABLE_VERSION_ATTRIBUTE, oldValue, newFileSize);
            if (mdfNeedChangeDocumentation()) mdfSetAutoValueLastModification("lastModificationTime", "systime");
            if (mdfNeedChangeDocumentation()) mdfSetAutoValueLastModification("lastModificationUser", "os.login");
            if (needEvent())
                firePropertySet("fileSize", AttributeKindEnum.NON_FINALIZABLE_VERSION_ATTRIBUTE, oldValue, newFileSize);
        } finally {
            operationFinished();
        }
    }

    /**
     * Rejects null with an explicit NullPointerException and then delegates to the primitive
     * overload, so every size change ends up in setFileSize(long).
     */
    public final void setFileSize(Long newFileSize) {
        if (newFileSize == null) throw new NullPointerException();
        setFileSize(newFileSize.longValue());
    }

    /**
     * CheckSum
     **/
    private String checkSum = null;
    /**
     * Reflective handle to setCheckSum, used for undo logging.
     */
    private static final Method checkSumSetter;

    static {
        checkSumSetter = mdfGetMethod1(MDFFileImpl2.class, "setCheckSum", String.class);
    }

    /**
     * Uses the same time-slice forwarding and read-access pattern as getFileID.
     */
    public final String getCheckSum() {
        if (this.repository.isTimeSliceActive()) {
            this.checkTimeSliceTransaction(false);
            if (!isShadowObject()) {
                aquireTimeSliceReadLock();
                MDFFile2 shadowArtifact = (MDFFile2) getShadowArtifact(this, false);
                if (shadowArtifact != null) {
                    this.releaseTimeSliceReadLock();
                    return shadowArtifact.getCheckSum();
                }
            }
        }

        try {
            checkExists();
            if (!hasReadAccess("checkSum")) return null;
            return checkSum;
        } finally {
            releaseTimeSliceReadLock();
        }
    }

    /**
     * Besides the usual pipeline, a checksum change can mark the file as changed in the outermost
     * package. That marking happens before the field is updated.
     */
    public final void setCheckSum(String newCheckSum) {
        if (this.repository.isTimeSliceActive()) {
            this.checkTimeSliceTransaction(true);
            if (!isShadowObject()) {
                ((MDFFile2) getShadowArtifact(this, true)).setCheckSum(newCheckSum);
                return;
            }
        }
        if (!hasWriteAccess("checkSum")) return;
        operationStarted4Attribute("checkSum", this.checkSum, newCheckSum);
        try {
            if (equalsSafely(this.checkSum, newCheckSum)) return;
            String oldValue = this.checkSum;

            // The dynamic load service is looked up only when the outermost package has a
            // database. Without one it stays null, and only the value test below can mark the
            // file.
            IDynamicLoadService dynamicLoadService = null;
            if (mdfGetOutermostPackage().getDB() != null)
                dynamicLoadService = mdfGetOutermostPackage().getDB().getDynamicLoadService();
            // Marks the file as changed when a non-null checksum replaces a different one, or
            // whenever dynamic load is active. For example, setting a value where there was null
            // always marks the file, while clearing the checksum to null marks it only while
            // dynamic load is active.
            if ((oldValue != newCheckSum && newCheckSum != null) ||
                    (dynamicLoadService != null && dynamicLoadService.isDynamicLoadActive(null))) {
                ((MDFOutermostPackageImpl) this.mdfGetOutermostPackage()).markFileAsChanged(this);
            }

            this.checkSum = newCheckSum;
            if (needUndo()) logPropertySet(checkSumSetter, oldValue, newCheckSum);
            if (needContainerSync())
                syncAttributeChange(this, "checkSum", AttributeKindEnum.NON_FINALIZABLE_VERSION_ATTRIBUTE, oldValue, newCheckSum);
            if (mdfNeedChangeLog())
                mdfChangeLogAttributeChange(this, "checkSum", AttributeKindEnum.NON_FINALIZABLE_VERSION_ATTRIBUTE, oldValue, newCheckSum);
            if (mdfNeedChangeDocumentation()) mdfSetAutoValueLastModification("lastModificationTime", "systime");
            if (mdfNeedChangeDocumentation()) mdfSetAutoValueLastModification("lastModificationUser", "os.login");
            if (needEvent())
                firePropertySet("checkSum", AttributeKindEnum.NON_FINALIZABLE_VERSION_ATTRIBUTE, oldValue, newCheckSum);
        } finally {
            operationFinished();
        }
    }

    /**
     * InferredIdentity
     **/
    private String inferredIdentity = null;
    /**
     * Reflective handle to setInferredIdentity, used for undo logging.
     */
    private static final Method inferredIdentitySetter;

    static {
        inferredIdentitySetter = mdfGetMethod1(MDFFileImpl2.class, "setInferredIdentity", String.class);
    }

    /**
     * Not final, unlike the other file getters. Otherwise it uses the same time-slice forwarding
     * and read-access pattern.
     */
    public String getInferredIdentity() {
        if (this.repository.isTimeSliceActive()) {
            this.checkTimeSliceTransaction(false);
            if (!isShadowObject()) {
                aquireTimeSliceReadLock();
                MDFFile2 shadowArtifact = (MDFFile2) getShadowArtifact(this, false);
                if (shadowArtifact != null) {
                    this.releaseTimeSliceReadLock();
                    return shadowArtifact.getInferredIdentity();
                }
            }
        }

        try {
            checkExists();
            if (!hasReadAccess("inferredIdentity")) return null;
            return inferredIdentity;
        } finally {
            releaseTimeSliceReadLock();
        }
    }

    /**
     * Mirrors setCheckSum, including the marking of the file as changed, but records the change as
     * CONFIGURATION_ATTRIBUTE, which matches getFileAttributeKind.
     */
    public void setInferredIdentity(String newIdentity) {
        if (this.repository.isTimeSliceActive()) {
            this.checkTimeSliceTransaction(true);
            if (!isShadowObject()) {
                ((MDFFile2) getShadowArtifact(this, true)).setInferredIdentity(newIdentity);
                return;
            }
        }
        if (!hasWriteAccess("inferredIdentity")) return;
        operationStarted4Attribute("inferredIdentity", this.inferredIdentity, newIdentity);
        try {
            if (equalsSafely(this.inferredIdentity, newIdentity)) return;
            String oldValue = this.inferredIdentity;

            IDynamicLoadService dynamicLoadService = null;
            if (mdfGetOutermostPackage().getDB() != null)
                dynamicLoadService = mdfGetOutermostPackage().getDB().getDynamicLoadService();
            // Same marking rule as setCheckSum: a new non-null identity marks the file, and so
            // does any change while dynamic load is active.
            if ((oldValue != newIdentity && newIdentity != null) ||
                    (dynamicLoadService != null && dynamicLoadService.isDynamicLoadActive(null))) {
                ((MDFOutermostPackageImpl) this.mdfGetOutermostPackage()).markFileAsChanged(this);
            }

            this.inferredIdentity = newIdentity;
            if (needUndo()) logPropertySet(inferredIdentitySetter, oldValue, newIdentity);
            if (needContainerSync())
                syncAttributeChange(this, "inferredIdentity", AttributeKindEnum.CONFIGURATION_ATTRIBUTE, oldValue, newIdentity);
            if (mdfNeedChangeLog())
                mdfChangeLogAttributeChange(this, "inferredIdentity", AttributeKindEnum.CONFIGURATION_ATTRIBUTE, oldValue, newIdentity);
            if (mdfNeedChangeDocumentation()) mdfSetAutoValueLastModification("lastModificationTime", "systime");
            if (mdfNeedChangeDocumentation()) mdfSetAutoValueLastModification("lastModificationUser", "os.login");
            if (needEvent())
                firePropertySet("inferredIdentity", AttributeKindEnum.CONFIGURATION_ATTRIBUTE, oldValue, newIdentity);
        } finally {
            operationFinished();
        }
    }


    /**
     * FileCreationTime
     **/
    private byte creationTimeByte0 = 0;
    /**
     * The creation time is kept as five bytes instead of a Date. getDateFromByte and
     * getByteFromDate convert between the two forms, and serialization and commit copy the bytes
     * directly.
     */
    private byte creationTimeByte1 = 0;
    private byte creationTimeByte2 = 0;
    private byte creationTimeByte3 = 0;
    private byte creationTimeByte4 = 0;
    /**
     * Reflective handle to setFileCreationTime, used for undo logging.
     */
    private static final Method fileCreationTimeSetter;

    static {
        fileCreationTimeSetter = mdfGetMethod1(MDFFileImpl2.class, "setFileCreationTime", Date.class);
    }

    /**
     * Uses the same pattern as getFileID, but builds the returned Date from the five stored bytes
     * through getDateFromByte.
     */
    public final Date getFileCreationTime() {
        if (this.repository.isTimeSliceActive()) {
            this.checkTimeSliceTransaction(false);
            if (!isShadowObject()) {
                aquireTimeSliceReadLock();
                MDFFile2 shadowArtifact = (MDFFile2) getShadowArtifact(this, false);
                if (shadowArtifact != null) {
                    this.releaseTimeSliceReadLock();
                    return shadowArtifact.getFileCreationTime();
                }
            }
        }

        try {
            checkExists();
            if (!hasReadAccess("fileCreationTime")) return null;
            return getDateFromByte(creationTimeByte0, creationTimeByte1, creationTimeByte2, creationTimeByte3,
                    creationTimeByte4);
        } finally {
            releaseTimeSliceReadLock();
        }
    }

    /**
     * There is no Date field, so the old value is decoded from the bytes before the operation
     * starts. The equality test compares the new Date directly against the stored bytes.
     */
    public final void setFileCreationTime(Date newFileCreationTime) {
        if (this.repository.isTimeSliceActive()) {
            this.checkTimeSliceTransaction(true);
            if (!isShadowObject()) {
                ((MDFFile2) getShadowArtifact(this, true)).setFileCreationTime(newFileCreationTime);
                return;
            }
        }
        if (!hasWriteAccess("fileCreationTime")) return;
        // The old value must be decoded before the bytes are overwritten below. It is what the
        // undo log, sync, change log and event receive as the previous value.
        Date oldValue = getDateFromByte(creationTimeByte0, creationTimeByte1, creationTimeByte2, creationTimeByte3,
                creationTimeByte4);
        operationStarted4Attribute("fileCreationTime", oldValue, newFileCreationTime);
        try {
            if (compareDateWithByteDate(newFileCreationTime, creationTimeByte0, creationTimeByte1, creationTimeByte2,
                    creationTimeByte3, creationTimeByte4)) return;
            // All five bytes are taken from one converted array before any logging, so the five
            // fields are only updated together.
            byte[] temp = getByteFromDate(newFileCreationTime);
            creationTimeByte0 = temp[0];
            creationTimeByte1 = temp[1];
            creationTimeByte2 = temp[2];
            creationTimeByte3 = temp[3];
            creationTimeByte4 = temp[4];
            if (needUndo()) logPropertySet(fileCreationTimeSetter, oldValue, newFileCreationTime);
            if (needContainerSync())
                syncAttributeChange(this, "fileCreationTime", AttributeKindEnum.NON_FINALIZABLE_VERSION_ATTRIBUTE, oldValue, newFileCreationTime);
            if (mdfNeedChangeLog())
                mdfChangeLogAttributeChange(this, "fileCreationTime", AttributeKindEnum.NON_FINALIZABLE_VERSION_ATTRIBUTE, oldValue, newFileCreationTime);
            if (mdfNeedChangeDocumentation()) mdfSetAutoValueLastModification("lastModificationTime", "systime");
            if (mdfNeedChangeDocumentation()) mdfSetAutoValueLastModification("lastModificationUser", "os.login");
            if (needEvent())
                firePropertySet("fileCreationTime", AttributeKindEnum.NON_FINALIZABLE_VERSION_ATTRIBUTE, oldValue, newFileCreationTime);
        } finally {
            operationFinished();
        }
    }

    /**
     * FileLastModificationTime
     **/
    private byte modificationTimeByte0 = 0;
    /**
     * Uses the same five-byte form as the creation time, here for the last-modification time.
     */
    private byte modificationTimeByte1 = 0;
    private byte modificationTimeByte2 = 0;
    private byte modificationTimeByte3 = 0;
    private byte modificationTimeByte4 = 0;
    /**
     * Reflective handle to setFileLastModificationTime, used for undo logging.
     */
    private static final Method fileLastModificationTimeSetter;

    static {
        fileLastModificationTimeSetter = mdfGetMethod1(MDFFileImpl2.class, "setFileLastModificationTime", Date.class);
    }

    /**
     * Uses the same pattern as getFileCreationTime, decoding the five modification-time bytes.
     */
    public final Date getFileLastModificationTime() {
        if (this.repository.isTimeSliceActive()) {
            this.checkTimeSliceTransaction(false);
            if (!isShadowObject()) {
                aquireTimeSliceReadLock();
                MDFFile2 shadowArtifact = (MDFFile2) getShadowArtifact(this, false);
                if (shadowArtifact != null) {
                    this.releaseTimeSliceReadLock();
                    return shadowArtifact.getFileLastModificationTime();
                }
            }
        }

        try {
            checkExists();
            if (!hasReadAccess("fileLastModificationTime")) return null;
            return getDateFromByte(modificationTimeByte0, modificationTimeByte1, modificationTimeByte2,
                    modificationTimeByte3, modificationTimeByte4);
        } finally {
            releaseTimeSliceReadLock();
        }
    }

    /**
     * Same steps as setFileCreationTime: decode the old value, compare against the stored bytes,
     * store five bytes, then log, sync and fire the event.
     */
    public final void setFileLastModificationTime(Date newFileLastModificationTime) {
        if (this.repository.isTimeSliceActive()) {
            this.checkTimeSliceTransaction(true);
            if (!isShadowObject()) {
                ((MDFFile2) getShadowArtifact(this, true)).setFileLastModificationTime(newFileLastModificationTime);
                return;
            }
        }
        if (!hasWriteAccess("fileLastModificationTime")) return;
        Date oldValue = getDateFromByte(modificationTimeByte0, modificationTimeByte1, modificationTimeByte2,
                modificationTimeByte3, modificationTimeByte4);
        operationStarted4Attribute("fileLastModificationTime", oldValue, newFileLastModificationTime);
        try {
            if (compareDateWithByteDate(newFileLastModificationTime, modificationTimeByte0, modificationTimeByte1,
                    modificationTimeByte2, modificationTimeByte3, modificationTimeByte4)) return;
            byte[] temp = getByteFromDate(newFileLastModificationTime);
            modificationTimeByte0 = temp[0];
            modificationTimeByte1 = temp[1];
            modificationTimeByte2 = temp[2];
            modificationTimeByte3 = temp[3];
            modificationTimeByte4 = temp[4];
            if (needUndo())
                logPropertySet(fileLastModificationTimeSetter, oldValue, newFileLastModificationTime);
            if (needContainerSync())
                syncAttributeChange(this, "fileLastModificationTime", AttributeKindEnum.NON_FINALIZABLE_VERSION_ATTRIBUTE, oldValue, newFileLastModificationTime);
            if (mdfNeedChangeLog())
                mdfChangeLogAttributeChange(this, "fileLastModificationTime", AttributeKindEnum.NON_FINALIZABLE_VERSION_ATTRIBUTE, oldValue, newFileLastModificationTime);
            if (mdfNeedChangeDocumentation()) mdfSetAutoValueLastModification("lastModificationTime", "systime");
            if (mdfNeedChangeDocumentation()) mdfSetAutoValueLastModification("lastModificationUser", "os.login");
            if (needEvent())
                firePropertySet("fileLastModificationTime", AttributeKindEnum.NON_FINALIZABLE_VERSION_ATTRIBUTE, oldValue, newFileLastModificationTime);
        } finally {
            operationFinished();
        }
    }

    /**
     * Reports the value type of each file attribute, with the same entries as
     * FILE_INTERNAL_ATTRIBUTES. fileSize is reported as Long although it is stored as long.
     */
    public Class mdfGetFeatureType(String feature) {
        if ("checkSum".equals(feature)) return String.class;
        else if ("fileLastModificationTime".equals(feature)) return Date.class;
        else if ("fileCreationTime".equals(feature)) return Date.class;
        else if ("fileSize".equals(feature)) return Long.class;
        else if ("origFileName".equals(feature)) return String.class;
        else if ("fileID".equals(feature)) return String.class;
        else if ("inferredIdentity".equals(feature)) return String.class;
        else return super.mdfGetFeatureType(feature);
    }


    /* Calls the super method to set the attributes of MDFObject
      * @param data MDFObject with data of a former object
      */
    public void mdfReplaceData(MDFObject data, Class fromClass) {
        // The inherited data is replaced first. The file attributes are copied only when data is
        // an MDFFile2 and fromClass is MDFFile2 or a subtype, so data from a non-file object
        // leaves them unchanged.
        super.mdfReplaceData(data, fromClass);
        if (data instanceof MDFFile2 && MDFFile2.class.isAssignableFrom(fromClass)) {
            MDFFile2 fd = (MDFFile2) data;
            // Copies go through the setters, so time-slice forwarding, access checks, undo logging
            // and events apply to each copied value.
            setFileID(fd.getFileID());
            setOrigFileName(fd.getOrigFileName());
            setFileSize(fd.getFileSize());
            setCheckSum(fd.getCheckSum());
            setFileCreationTime(fd.getFileCreationTime());
            setFileLastModificationTime(fd.getFileLastModificationTime());
        }
    }

    /**
     * Asks getInternalAttributeKind first, and falls back to MDFFileImpl only when that returns
     * null.
     */
    public AttributeKind mdfGetAttributeKind(String attributeName) {
        AttributeKind attributeKind = getInternalAttributeKind(attributeName);
        if (attributeKind != null) {
            return attributeKind;
        }
        return super.mdfGetAttributeKind(attributeName);
    }

    /**
     * Static lookup of the attribute kind. Six file attributes are
     * NON_FINALIZABLE_VERSION_ATTRIBUTE, inferredIdentity is CONFIGURATION_ATTRIBUTE, and any
     * other name returns null.
     */
    public static AttributeKind getFileAttributeKind(String attributeName) {
        if ("checkSum".equals(attributeName))
            return AttributeKindEnum.NON_FINALIZABLE_VERSION_ATTRIBUTE;
        else if ("fileLastModificationTime".equals(attributeName))
            return AttributeKindEnum.NON_FINALIZABLE_VERSION_ATTRIBUTE;
        else if ("fileCreationTime".equals(attributeName))
            return AttributeKindEnum.NON_FINALIZABLE_VERSION_ATTRIBUTE;
        else if ("fileSize".equals(attributeName))
            return AttributeKindEnum.NON_FINALIZABLE_VERSION_ATTRIBUTE;
        else if ("fileID".equals(attributeName))
            return AttributeKindEnum.NON_FINALIZABLE_VERSION_ATTRIBUTE;
        else if ("origFileName".equals(attributeName))
            return AttributeKindEnum.NON_FINALIZABLE_VERSION_ATTRIBUTE;
        else if ("inferredIdentity".equals(attributeName))
            return AttributeKindEnum.CONFIGURATION_ATTRIBUTE;
        else
            return null;

    }

    /**
     * Copies the file attributes through this object's getters and the clone's setters, so
     * time-slice forwarding and access checks apply to both sides. All of this runs before
     * MDFFileImpl's cloneAttributes.
     */
    protected void cloneAttributes(MDFObject clone, CloneEnvironment ce) {
        if (clone instanceof MDFFileImpl2) {
            ((MDFFileImpl2) clone).setCheckSum(getCheckSum());
            ((MDFFileImpl2) clone).setFileLastModificationTime(getFileLastModificationTime());
            ((MDFFileImpl2) clone).setFileCreationTime(getFileCreationTime());
            ((MDFFileImpl2) clone).setFileSize(getFileSize());
            ((MDFFileImpl2) clone).setOrigFileName(getOrigFileName());
            ((MDFFileImpl2) clone).setFileID(getFileID());
            // inferredIdentity is not copied plainly; it follows the cloning rules in the
            // CloneEnvironment.
            cloneInferredIdentityAttribute(clone, ce);
        }
        super.cloneAttributes(clone, ce);
    }

    /**
     * When the destination is a foreign outermost package, the identity is handled only under the
     * useInferredIdentity strategy, and any other strategy leaves the clone's identity unset.
     * Within the same package it is always passed to internalCloneInferredIdentityAttribute.
     */
    protected void cloneInferredIdentityAttribute(MDFObject clone, CloneEnvironment ce) {
        // ce.isReuse(this) is read once here. When true, it lets a new identity be derived even
        // when the file has a local copy.
        final boolean isEODMoveWithoutFileCopy = ce.isReuse(this);
        if (ce._foreignDestinationOutermostPackage) {
            switch (ce._fileCloningStrategy) {
                case useInferredIdentity:
                    internalCloneInferredIdentityAttribute(clone, isEODMoveWithoutFileCopy);
                    break;
                default:
                    break;
            }
        } else {
            internalCloneInferredIdentityAttribute(clone, isEODMoveWithoutFileCopy);
        }
    }

    /**
     * An existing identity is copied unchanged. Without one, a value is derived from this object's
     * XMI ID when a file resource exists and either it has no local copy or the reuse flag is set.
     * For example, a file without a local copy and without an identity gives the clone
     * createInferredIdentityValue(this XMI ID). The clone is cast to MDFFileImpl2.
     */
    protected void internalCloneInferredIdentityAttribute(MDFObject clone, boolean isEODMoveWithoutFileCopy) {
        if (getInferredIdentity() != null) {
            ((MDFFileImpl2) clone).setInferredIdentity(getInferredIdentity());
        } else if (getFile() != null && (!getFile().hasLocalCopy() || isEODMoveWithoutFileCopy)) {
            ((MDFFileImpl2) clone).setInferredIdentity(createInferredIdentityValue(mdfGetXMIID()));
        }
    }

    /**
     * Adds each file attribute under its fully qualified metamodel name, converted to a string by
     * getStringValue, and then lets MDFFileImpl add its own. Values come from the getters, so
     * denied read access yields whatever the getter returns in that case.
     */
    public void mdfGetAttributes(Map<String, String> attributes) {
        attributes.put("vellavex.mm.commoncore.AbstractFile.fileID", getStringValue(getFileID()));
        attributes.put("vellavex.mm.commoncore.AbstractFile.origFileName", getStringValue(getOrigFileName()));
        attributes.put("vellavex.mm.commoncore.AbstractFile.fileSize", getStringValue(getFileSize()));
        attributes.put("vellavex.mm.commoncore.AbstractFile.checkSum", getStringValue(getCheckSum()));
        attributes.put("vellavex.mm.commoncore.AbstractFile.fileCreationTime", getStringValue(getFileCreationTime()));
        attributes.put("vellavex.mm.commoncore.AbstractFile.fileLastModificationTime", getStringValue(getFileLastModificationTime()));
        attributes.put("vellavex.mm.commoncore.AbstractFile.inferredIdentity", getStringValue(getInferredIdentity()));
        super.mdfGetAttributes(attributes);
    }

    /**
     * The write order is the stream format: checksum, five modification bytes, five creation
     * bytes, size, original name, file ID, inferred identity, then MDFFileImpl's data.
     * readArtifact reads in the same order, so both must change together. Each string is preceded
     * by a boolean presence flag so that null can be written.
     */
    @Deprecated
    protected void writeArtifact(ObjectOutputStream stream, MDFOutermostPackageImpl.SerializationEnvironment environment) throws IOException {
        if (checkSum != null) {
            stream.writeBoolean(true);
            stream.writeUTF(checkSum);
        } else {
            stream.writeBoolean(false);
        }
        // Modification bytes are written before creation bytes, the reverse of the order in which
        // the fields are declared.
        stream.writeByte(modificationTimeByte0);
        stream.writeByte(modificationTimeByte1);
        stream.writeByte(modificationTimeByte2);
        stream.writeByte(modificationTimeByte3);
        stream.writeByte(modificationTimeByte4);
        stream.writeByte(creationTimeByte0);
        stream.writeByte(creationTimeByte1);
        stream.writeByte(creationTimeByte2);
        stream.writeByte(creationTimeByte3);
        stream.writeByte(creationTimeByte4);
        stream.writeLong(fileSize);
        if (origFileName != null) {
            stream.writeBoolean(true);
            stream.writeUTF(origFileName);
        } else {
            stream.writeBoolean(false);
        }
        if (fileId != null) {
            stream.writeBoolean(true);
            stream.writeUTF(fileId);
        } else {
            stream.writeBoolean(false);
        }
        if (inferredIdentity != null) {
            stream.writeBoolean(true);
            stream.writeUTF(inferredIdentity);
        } else {
            stream.writeBoolean(false);
        }
        super.writeArtifact(stream, environment);
    }

    /**
     * Same field order as writeArtifact, but through the serialization writer and with no presence
     * flags. readAttributes must read in exactly this order.
     */
    protected void writeAttributes(IMDFModelSerializationWriter serializationWriter) throws IOException {
        serializationWriter.writeStringAttribute(checkSum);
        serializationWriter.writeMDFDateAttribute(modificationTimeByte0, modificationTimeByte1, modificationTimeByte2,
                modificationTimeByte3, modificationTimeByte4);
        serializationWriter.writeMDFDateAttribute(creationTimeByte0, creationTimeByte1, creationTimeByte2,
                creationTimeByte3, creationTimeByte4);
        serializationWriter.writeLongAttribute(fileSize);
        serializationWriter.writeStringAttribute(origFileName);
        serializationWriter.writeStringAttribute(fileId);
        serializationWriter.writeStringAttribute(inferredIdentity);
        super.writeAttributes(serializationWriter);
    }

    /**
     * Assigns the fields directly instead of calling the setters, so loading causes no undo
     * entries, events, access checks or change marking.
     */
    protected void readAttributes(IMDFModelSerializationReader serializationReader) throws IOException {
        checkSum = serializationReader.readStringAttribute();
        // The modification time is read first, matching writeAttributes. Five bytes are taken from
        // each date attribute.
        byte[] modificationTimeAttribute = serializationReader.readMDFDateAttribute();
        modificationTimeByte0 = modificationTimeAttribute[0];
        modificationTimeByte1 = modificationTimeAttribute[1];
        modificationTimeByte2 = modificationTimeAttribute[2];
        modificationTimeByte3 = modificationTimeAttribute[3];
        modificationTimeByte4 = modificationTimeAttribute[4];
        byte[] creationTimeAttribute = serializationReader.readMDFDateAttribute();
        creationTimeByte0 = creationTimeAttribute[0];
        creationTimeByte1 = creationTimeAttribute[1];
        creationTimeByte2 = creationTimeAttribute[2];
        creationTimeByte3 = creationTimeAttribute[3];
        creationTimeByte4 = creationTimeAttribute[4];
        fileSize = serializationReader.readLongAttribute();
        origFileName = serializationReader.readStringAttribute();
        fileId = serializationReader.readStringAttribute();
        inferredIdentity = serializationReader.readStringAttribute();
        super.readAttributes(serializationReader);
    }

    /**
     * Reads in writeArtifact's order. A false presence flag leaves the string field untouched
     * rather than setting it to null, so the result then depends on the field's earlier value.
     */
    @Deprecated
    protected void readArtifact(MDFOutermostPackageImpl.SerializationEnvironment environment, ObjectInputStream stream) throws IOException, ClassNotFoundException {
        if (stream.readBoolean()) {
            checkSum = stream.readUTF();
        }
        modificationTimeByte0 = stream.readByte();
        modificationTimeByte1 = stream.readByte();
        modificationTimeByte2 = stream.readByte();
        modificationTimeByte3 = stream.readByte();
        modificationTimeByte4 = stream.readByte();
        creationTimeByte0 = stream.readByte();
        creationTimeByte1 = stream.readByte();
        creationTimeByte2 = stream.readByte();
        creationTimeByte3 = stream.readByte();
        creationTimeByte4 = stream.readByte();
        fileSize = stream.readLong();
        if (stream.readBoolean()) {
            origFileName = stream.readUTF();
        }
        if (stream.readBoolean()) {
            fileId = stream.readUTF();
        }
        if (stream.readBoolean()) {
            inferredIdentity = stream.readUTF();
        }
        super.readArtifact(environment, stream);
    }

    /**
     * Notes the current file and UUID, switches container through MDFFileImpl, and then moves the
     * file on disk if the UUID changed. Problems are logged, not thrown.
     */
    public void mdfSwitchToMDFContainer(MContainer<?> newContainer) {
        java.io.File oldFile = null;
        IMDFResource oldResource = getFile();
        if (oldResource != null) {
            oldFile = oldResource.getFile();
        }
        String oldUuid = getUUID();
        super.mdfSwitchToMDFContainer(newContainer);
        // A move is attempted only when the old file existed as a regular file and the UUID
        // differs afterwards. For example, going from UUID a to UUID b with the file present
        // triggers a move, while keeping the same UUID does nothing more.
        boolean uuidChange = oldFile != null && oldFile.isFile() && !getUUID().equals(oldUuid);
        if (uuidChange) {
            java.io.File newFile = null;
            IMDFResource newResource = getFile();
            if (newResource != null) {
                newFile = newResource.getFile();
            }
            // If there is no resource or no file after the switch, only a warning is logged and
            // the old file stays where it was.
            if (newFile == null) {
                Log.log(new Status(IStatus.WARNING, "vellavex.mdf", Messages.getString("MDFFileImpl2.warning.missingResourceAfterUuuidChange", getUUID())));
            } else if (!newFile.equals(oldFile)) {
                // The target's parent folder is created if it is missing. If that fails, an error
                // is logged and the move is skipped.
                if (!newFile.getParentFile().isDirectory() && !newFile.getParentFile().mkdirs()) {
                    Log.log(new Status(IStatus.ERROR, "vellavex.mdf", Messages.getString("MDFFileImpl2.error.folderCreation", newFile.getParent(), getUUID())));
                } else if (oldFile == null || !oldFile.renameTo(newFile)) {
                    // Reached when renameTo returns false. java.io.File.renameTo reports failure
                    // through its return value, not through an exception.
                    Log.log(new Status(IStatus.ERROR, "vellavex.mdf", Messages.getString("MDFFileImpl2.error.movingFile", getUUID(), oldFile, newFile)));
                } else if (!newFile.isFile()) {
                    // Even after renameTo reports success, the target is checked once more and its
                    // absence is logged as an error.
                    Log.log(new Status(IStatus.ERROR, "vellavex.mdf", Messages.getString("MDFFileImpl2.error.missginFile", newFile, getUUID())));
                }
            }
        }
    }

    /**
     * Initial values for the file attributes: 0L for fileSize and null for the others. cleanup
     * resets the fields to these same values.
     */
    public Object mdfGetInitialValue(String sAttrName) {
        switch (sAttrName) {
            case "checkSum":
                return null;
            case "fileLastModificationTime":
                return null;
            case "fileCreationTime":
                return null;
            case "fileSize":
                return 0L;
            case "origFileName":
                return null;
            case "fileID":
                return null;
            case "inferredIdentity":
                return null;
            default:
                return super.mdfGetInitialValue(sAttrName);
        }
    }

    /**
     * Copies every file field straight from the given object after MDFFileImpl's commit, bypassing
     * the setters, so no undo entries, events or access checks occur. The argument must be an
     * MDFFileImpl2, otherwise the cast throws ClassCastException.
     */
    protected void internalCommit(IShadowableObject serverObject) {
        super.internalCommit(serverObject);
        MDFFileImpl2 casted = (MDFFileImpl2) serverObject;
        checkSum = casted.checkSum;
        creationTimeByte0 = casted.creationTimeByte0;
        creationTimeByte1 = casted.creationTimeByte1;
        creationTimeByte2 = casted.creationTimeByte2;
        creationTimeByte3 = casted.creationTimeByte3;
        creationTimeByte4 = casted.creationTimeByte4;
        modificationTimeByte0 = casted.modificationTimeByte0;
        modificationTimeByte1 = casted.modificationTimeByte1;
        modificationTimeByte2 = casted.modificationTimeByte2;
        modificationTimeByte3 = casted.modificationTimeByte3;
        modificationTimeByte4 = casted.modificationTimeByte4;
        fileSize = casted.fileSize;
        origFileName = casted.origFileName;
        fileId = casted.fileId;
        inferredIdentity = casted.inferredIdentity;
    }

    /**
     * After the XMI ID of an object that was not new under its old ID changes, an inferred
     * identity derived from the old ID is recorded. This is skipped when handling is disabled or
     * an identity is already set, so later ID changes keep the first identity.
     */
    protected void internalPostXmiIdChange(final String oldXmiId, final String newXmiId) {
        if (oldXmiId != null && newXmiId != null && !this.repository.getDB().isNewObject(oldXmiId)) {
            if (!repository.isDisabledInferredIdentityHandling() && getInferredIdentity() == null) {
                setInferredIdentity(createInferredIdentityValue(oldXmiId));
            }
        }
    }

    /**
     * Delegates to the database of the outermost package, which decides the form of the value.
     */
    private String createInferredIdentityValue(final String xmiId) {
        return mdfGetOutermostPackage().getDB().createInferredIdentityValue(xmiId);
    }

    /**
     * Runs the action with dynamic load and scope disabled while collecting UUID changes into
     * uuidChangeMap. Only the outermost call, recognised by the absence of a delta under the key,
     * installs the listener and afterwards moves the collected files. Nested calls just run the
     * action.
     */
    void runWithUuidChangeTracking(ICallable<Void, Exception> runnable) throws Exception {

        // The key joins a fixed tag with this object's hash code. The delta stored under it marks
        // that a tracking run is in progress.
        String key = new StringBuilder(MDFObjectImpl.class.getSimpleName()).
                append("#uuid_changes_set_internal_uuid#").
                append(hashCode()).toString();

        // Created lazily and reset to null after the files are moved, so the next outermost run
        // starts with a fresh map.
        if (uuidChangeMap == null)
            uuidChangeMap = new HashMap();

        // The nested try-with-resources blocks restore scope and dynamic load in reverse order,
        // even when the action throws.
        try (MDFOutermostPackageImpl.MDFAutoCloseable close2 = repository.execWithDynamicLoadDisabled()){
            try (MDFOutermostPackageImpl.MDFAutoCloseable close1 = repository.getMdfScopeHandler().execWithDisabledScope()) {
                try {
                    // With no delta yet, the helper runs the action while listening for UUID
                    // changes on file artifacts. Otherwise a tracking run is already in progress
                    // and the action runs directly.
                    if (repository.getDelta(key) == null) {
                        FileExportImportHelper.runListenOnUUIDChangesOnFileArtifacts(repository, key, uuidChangeMap, runnable);
                    } else {
                        runnable.call();
                    }
                } finally {
                    // the outermost call moves the files collected during the UUID change
                    if (repository.getDelta(key) == null)
                        if (!uuidChangeMap.isEmpty()) {
                        // Files are moved only when a change was collected. The map is set to null
                        // only after that, so an empty map stays for reuse.
                        moveFileOnUUIDChange(uuidChangeMap);
                        uuidChangeMap = null;
                    }
                }
            }
        }
    }


    /**
     * When moving files on UUID change is disabled, the UUID is set directly. Otherwise the
     * inherited setter runs inside runWithUuidChangeTracking so that the file on disk can follow
     * the new UUID.
     */
    protected void mdfInternalSetUUID(final String newUuid, final boolean isDialogSetUuid, final MDFObjectImpl parent, final String oldUuid) {
        if (repository.isMovingOfFileOnUuidChangeDisabled()) {
            super.mdfInternalSetUUID(newUuid, isDialogSetUuid, parent, oldUuid);
        } else {
            try {
                runWithUuidChangeTracking(new ICallable<Void, Exception>() {
                    @Override
                    public Void call() throws Exception {
                        // MDFFileImpl2.super reaches the inherited method from inside the
                        // anonymous class, which avoids calling this override again and recursing
                        // without end.
                        MDFFileImpl2.super.mdfInternalSetUUID(newUuid, isDialogSetUuid, parent, oldUuid);
                        return null;
                    }
                });
            } catch (Exception e) {
                // Checked exceptions from tracking are wrapped in RuntimeException, because this
                // method declares none.
                throw new RuntimeException(e);
            }
        }
    }
}
