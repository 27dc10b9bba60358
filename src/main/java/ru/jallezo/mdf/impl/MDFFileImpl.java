/*
 * Represents a model object that stands for an attached file. It keeps the file attributes (file
 * id, original file name, size, checksum and times) as object values, and only the repository's
 * own file manager may write them through the guarded setters. Resource lookup, reattaching,
 * renaming, copying, moving and deleting are all handed to that file manager. The attribute and
 * name callbacks turn model edits into file actions, and the UUID setter is wrapped so that a
 * new-to-old UUID map is collected while the UUID changes. Once the outermost UUID change ends,
 * the local file is moved or copied out of the folder of the old UUID. Two atomic flags track the
 * transfer and newer-version states, and a file that is in transfer rejects renaming.
 */
package ru.jallezo.mdf.impl;

import vellavex.core.mm.container.MContainer;
import vellavex.core.mm.container.MContainerInstance;
import vellavex.core.mm.container.MContainerType;
import vellavex.log.Log;
import vellavex.mdf.dblayer.IDynamicLoadService;
import vellavex.mdf.exception.RenamingException;
import vellavex.mdf.filesupport.IFileLocationManager;
import vellavex.mdf.filesupport.IFileResource;
import vellavex.mdf.filesupport.IMDFFileManager;
import vellavex.mdf.filesupport.IMDFResource;
import vellavex.mdf.filesupport.MDFFileAttachParameter;
import vellavex.mdf.filesupport.RenameFileEnvironment;
import vellavex.mdf.filesupport.validator.Conflict;
import vellavex.mdf.filesupport.validator.FileActionValidationResult;
import vellavex.mdf.filesupport.validator.FileActionValidationStatusCode;
import vellavex.mdf.filesupport.validator.RenameConflictDetail;
import vellavex.utilities.concurrent.ICallable;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl.MDFAutoCloseable;
import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFFile;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;

import vi.mdf.nodsl.base.ReferencedByCodeGenerator;
import vi.mdf.nodsl.modeling.internal.localization.MDFLocalizedString;
import vi.mdf.nodsl.modeling.util.UniqueNameUtility;
import vellavex.mdf.filesupport.importexport.FileExportImportHelper;
import vellavex.utilities.status.IResultStatus;

@Deprecated
@ReferencedByCodeGenerator(since = "10.5.0")
public abstract class MDFFileImpl extends MDFObjectImpl implements MDFFile {
  /**
   * Map filled by the UUID change listener while a UUID is set; moveFileOnUUIDChange looks up this
   * object's original UUID in it. It is created on the first UUID set and set back to null after a
   * move that found entries, so it may be null between changes.
   */
  private Map<String, String> _refUuidNew2OldMapping;

  /**
   * Transfer state flag; set and reset use compareAndSet, so only the caller that actually flips
   * the state gets true, and a second setInTransfer returns false.
   */
  private AtomicBoolean _intTransfer = new AtomicBoolean(false);
  /**
   * Newer-version flag with the same compareAndSet rule as the transfer flag.
   */
  private AtomicBoolean _hasNewerVersion = new AtomicBoolean(false);

  @ReferencedByCodeGenerator(since = "10.5.0")
  public MDFFileImpl(MDFOutermostPackageImpl outermost) {
    super(outermost);
  }

  @ReferencedByCodeGenerator(since = "10.5.0")
  protected MDFFileImpl(MDFOutermostPackageImpl outermost, MContainerType<?> containerType, boolean createContainer, String contextUUID) {
    super(outermost, containerType, createContainer, contextUUID);
  }

  @ReferencedByCodeGenerator(since = "10.5.0")
  protected MDFFileImpl(MDFOutermostPackageImpl outermost, String uuid, String xmiid) {
    super(outermost, uuid, xmiid);
  }

  /**
   * Gives null when the repository has no file manager, and the callers in this class check for
   * that before using the resource.
   */
  @Override
  public IFileResource getFile() {
    final IMDFFileManager fileManager = repository.getFileManager();
    if (fileManager != null) {
      return fileManager.getResource(this);
    }
    return null;
  }

  /**
   * The resource as {@link #getFile()} gives it, found below the files root of the model; the file
   * manager updates the file attributes of this object from it.
   */
  @Override
  public IMDFResource getFileAndUpdateAttributes() {
    final IMDFFileManager fileManager = repository.getFileManager();
    if (fileManager != null) {
      return fileManager.getResourceAndUpdateAtributes(this,
          fileManager.getFileLocationManager().getRootFilesDirectoryInWorkspace(repository));
    }
    return null;
  }

  /**
   * Default with no extensions; subclasses can override this public method to declare their own.
   */
  public List<MDFFile.MDFFileExtension> mdfGetFileExtensions() {
    return Collections.emptyList();
  }

  /**
   * True only when the guard is the very same file manager instance the repository holds, compared
   * by identity. Any other object, another manager or null makes the guarded setters below do
   * nothing.
   */
  protected final boolean checkGuard(Object guard) {
    if (guard instanceof IMDFFileManager) {
      if (repository.getFileManager() == guard) {
        return true;
      } else {
        return false;
      }
    } else {
      return false;
    }
  }

  /**
   * Guarded entry for the file manager; internalMdfSetFileId below writes the same value without
   * the guard check.
   */
  public void mdfSetFileID(String fileID, Object guard) {
    if (checkGuard(guard)) {
      internalMdfSetFileId(fileID);
    }
  }

  /**
   * @param fileID internal used fileId
   */
  public void internalMdfSetFileId(String fileID) {
    // A null or empty id is only logged as a warning and is still stored.
    if (fileID == null || fileID.isEmpty()) {
      Log.warning("FileId to set is null or an empty string for file " + mdfGetName(), new Object[0]);
    }
    this.mdfSetValue("fileID", fileID);
  }

  public String mdfGetFileID() {
    return (String) this.mdfGetValue("fileID");
  }

  public void mdfSetOrigFileName(String origfileName, Object guard) {
    if (checkGuard(guard)) {
      mdfSetValue("origFileName", origfileName);
    }
  }

  public String mdfGetOrigFileName() {
    return (String) mdfGetValue("origFileName");
  }

  public void mdfSetFileSize(long fileSize, Object guard) {
    if (checkGuard(guard)) {
      this.mdfSetValue("fileSize", fileSize);
    }
  }

  public long mdfGetFileSize() {
    // The stored value is unboxed to long, so the size attribute must hold a value before this is
    // read; an unset attribute gives a NullPointerException here.
    return (Long) this.mdfGetValue("fileSize");
  }

  public void mdfSetCheckSum(String checkSum, Object guard) {
    if (checkGuard(guard)) {
      mdfSetValue("checkSum", checkSum);
    }
  }

  public String mdfGetCheckSum() {
    return (String) mdfGetValue("checkSum");
  }

  public IStatus mdfReattachFile(final File file) {
    // Reattaches in place: no new parent, no new name, and a file with the same name gets
    // replaced.
    return mdfReattachFile(file, null, null, true);
  }

  public IStatus mdfReattachFile(final File file, final String newFileName) {
    return mdfReattachFile(file, null, newFileName, true);
  }

  /**
   * Without a file manager it logs a warning and returns CANCEL_STATUS. Otherwise it builds an
   * attach parameter from this object and the file, adds the optional parent and name, and keeps
   * an existing same-named file only when deleteFileWithSameName is false.
   */
  public IStatus mdfReattachFile(final File file, MDFObject newParent, final String newFileName,
      final boolean deleteFileWithSameName) {
    IMDFFileManager fileManager = mdfGetOutermostPackage().getFileManager();
    if (fileManager == null) {
      Log.log(new Status(IStatus.WARNING, "vellavex.mdf", "filemanager not found"));
      return Status.CANCEL_STATUS;
    }
    MDFFileAttachParameter param = MDFFileAttachParameter.create(this, file)
        .withNewParent(newParent)
        .withNewName(newFileName);
    if (!deleteFileWithSameName) {
      param.keepExistingFile();
    }
    return fileManager.reattachFile(param);
  }

  public boolean isInTransfer() {
    return _intTransfer.get();
  }

  public boolean setInTransfer() {
    return _intTransfer.compareAndSet(false, true);
  }

  public boolean resetInTransfer() {
    return _intTransfer.compareAndSet(true, false);
  }

  public boolean hasNewerVersion() {
    return _hasNewerVersion.get();
  }

  public boolean setHasNewVersion() {
    return _hasNewerVersion.compareAndSet(false, true);
  }

  public boolean resetHasNewerVersion() {
    return _hasNewerVersion.compareAndSet(true, false);
  }

  /**
   * Returns true whenever there is nothing to do: no UUID, no recorded change, no resource, or the
   * manager says no move is needed. It returns false only when the file operation reports a status
   * that is not OK, and that status is logged.
   */
  public boolean moveFileOnUUIDChange(final Map<String, String> uuidChanges) {
    if (getUUID() == null)
      return true;

    final String originalUUID = FileExportImportHelper.getOriginalUuid(uuidChanges, getUUID());
    // A null original UUID means this object's UUID is not in the map; an equal one means the UUID
    // did not really change.
    if (originalUUID == null || getUUID().equals(originalUUID)) {
      return true;
    }
    if (getFile() == null) {
      return true;
    }
    IMDFFileManager fileManager = mdfGetOutermostPackage().getFileManager();
    if (!fileManager.mustMoveAfterUUIDChange(this)) {
      return true;
    }
    // The base path is the folder of the old UUID. It is kept apart from pathToOriginalFile
    // because performFileOperation compares the two to learn whether the file-id subfolder was
    // used.
    IPath basePathToOriginalFile = getBasePathToOriginalFile(originalUUID, fileManager);
    IPath pathToOriginalFile = basePathToOriginalFile;

    if (pathToOriginalFile == null) {
      return true;
    }

    String fileID = getFileID();
    if (fileID != null) {
      // If a subfolder named after the file id exists below the old UUID folder, the original file
      // is looked for there instead.
      IPath preAutoCheckoutLocation = pathToOriginalFile.append(fileID);
      if (preAutoCheckoutLocation.toFile().exists()) {
        pathToOriginalFile = preAutoCheckoutLocation;
      }
    }
    IStatus status = performFileOperation(pathToOriginalFile, basePathToOriginalFile, fileManager);
    if (!status.isOK()) {
      Log.log(status);
      return false;
    }
    return true;
  }

  /**
   * Resolves the files root of the outermost package first, then the location the old UUID maps to
   * beneath that root.
   */
  private IPath getBasePathToOriginalFile(final String originalUUID, final IMDFFileManager fileManager) {
    IFileLocationManager fileLocationManager = fileManager.getFileLocationManager();
    IPath filesRoot = fileLocationManager
        .getRootFilesDirectoryInWorkspace(mdfGetOutermostPackage());
    return fileLocationManager.getLocationByUUID(filesRoot, originalUUID, repository);
  }

  private IStatus performFileOperation(IPath pathToOriginalFile, IPath basePathToOriginalFile,
      final IMDFFileManager fileManager) {
    // The original file is the original file name inside the chosen source folder.
    File origFile = new File(pathToOriginalFile.toFile(), mdfGetOrigFileName());

    // Returns OK without action during undo or redo, or when the original file is missing and no
    // file-id subfolder was chosen.
    if ((!origFile.exists() && basePathToOriginalFile.equals(pathToOriginalFile))
        || mdfGetOutermostPackage().isUndoingOrRedoing()) {
      return Status.OK_STATUS;
    }
    MultiStatus status = new MultiStatus("vellavex.mdf", 0, Messages.getString("MDFFile.moveFileOnUUIDChange"));
    boolean doNotDeleteFile = false;
    MContainerType<?> currentContainerType = getContainerType();
    if (currentContainerType == null) {
      return Status.OK_STATUS;
    }
    // The write state gives the container type as it was before the change, or null when it has
    // none recorded.
    MContainerType<MDFObject> oldContainerType = repository.getWriteState().getOldContainerType((MContainerType<? extends MDFObject>) currentContainerType);

    // Because && binds tighter than ||, the first case runs when either the old type still has
    // instances and no file-id subfolder was used, or the current type does not have exactly one
    // instance, and also either an old type exists or the current file already exists. Example: no
    // old type and one current instance makes the first part false, so the file is moved.
    if ((oldContainerType != null && !oldContainerType.mdfGetInstances().isEmpty() && basePathToOriginalFile.equals(pathToOriginalFile)
        || currentContainerType.mdfGetInstancesSize() != 1)
        && (oldContainerType != null || getFile().getFile().exists())) {
      // Inside the first case, the file is only copied when the old type still has instances and
      // the current one has exactly one; otherwise nothing is transferred.
      if (oldContainerType != null && !oldContainerType.mdfGetInstances().isEmpty()) {
        if (currentContainerType.mdfGetInstancesSize() == 1) {
          IStatus copy = fileManager.copyForVersionChange(origFile, this);
          status.add(copy);
          doNotDeleteFile = true;
        }
      }
    } else {
      IStatus move = fileManager.moveForVersionChange(origFile, this);
      status.add(move);
      doNotDeleteFile = true;
    }
    // When several container instances share the type, the file attributes are taken over from
    // another instance so that the objects agree.
    if (currentContainerType.mdfGetInstancesSize() > 1) {
      copyFileAttributes(currentContainerType);
    }
    // Local copies are deleted only when the old container type exists but has no instances left
    // and neither a move nor a copy ran; the copy in the base folder goes first, then the original
    // file.
    if (oldContainerType != null && oldContainerType.mdfGetInstances().isEmpty()) {
      if (!doNotDeleteFile) {
        status.add(handlePreCheckoutOriginalFile(pathToOriginalFile, basePathToOriginalFile, fileManager));
        status.add(fileManager.deleteLocalCopyOfFile(origFile, this));
      }
    }
    return status;
  }

  /**
   * Deletes the original file in the pre-checkout location if that location differs from the given path.
   * 
   * @param pathToOriginalFile
   * @param preCheckoutPathToOriginalFile
   * @param fileManager
   * @return status of the deletion, OK if there was nothing to delete
   */
  private IStatus handlePreCheckoutOriginalFile(IPath pathToOriginalFile, IPath preCheckoutPathToOriginalFile,
      final IMDFFileManager fileManager) {
    // Nothing to delete when no file-id subfolder was chosen, because the two paths are then the
    // same.
    if (!preCheckoutPathToOriginalFile.equals(pathToOriginalFile)) {
      File originalFile = new File(preCheckoutPathToOriginalFile.toFile(), mdfGetOrigFileName());
      if (originalFile.exists()) {
        return fileManager.deleteLocalCopyOfFile(originalFile, this);
      }
    }
    return Status.OK_STATUS;
  }

  /**
   * Looks only at the first container instance that is not this object's container, because of the
   * break at the end of the loop. If that instance holds no file element, no attributes are
   * copied.
   */
  private void copyFileAttributes(MContainerType<?> currentContainerType) {
    for (MContainerInstance<?> instance : currentContainerType.mdfGetInstances()) {
      if (instance == mdfGetMDFContainer())
        continue;
      MDFObject otherMDFObjectInstance = instance.mdfGetElementByTypeUUID(mdfGetTypeUUID());
      if (otherMDFObjectInstance instanceof MDFFile) {
        MDFFile otherFileInstance = (MDFFile) otherMDFObjectInstance;
        this.setFileID(otherFileInstance.getFileID());
        this.setCheckSum(otherFileInstance.getCheckSum());
        this.setFileSize(otherFileInstance.getFileSize());
        this.setFileLastModificationTime(otherFileInstance.getFileLastModificationTime());
        this.setFileCreationTime(otherFileInstance.getFileCreationTime());
      }
      break;
    }
  }

  @Override
  protected void internalMDFDeleteInContext() {
    if (repository.getFileManager() != null) {
      IMDFFileManager fileManager = repository.getFileManager();
      if (fileManager.isValid(this)) {
        IStatus status = fileManager.deleteFile(this);
        if (!status.isOK()) {
          throw new RuntimeException(status.getMessage());
        }
      }
    }
    super.internalMDFDeleteInContext();
  }

  /**
   * Guarded like the other setters, but it writes through the typed setter instead of mdfSetValue.
   */
  public void mdfSetFileLastModificationTime(Date changeDate, Object guard) {
    if (checkGuard(guard)) {
      this.setFileLastModificationTime(changeDate);
    }
  }

  public Date mdfGetFileLastModificationTime() {
    return this.getFileLastModificationTime();
  }

  public void mdfSetFileCreationTime(Date origDate, Object guard) {
    if (checkGuard(guard)) {
      this.setFileCreationTime(origDate);
    }
  }

  public Date mdfGetFileCreationTime() {
    return this.getFileCreationTime();
  }

  @ReferencedByCodeGenerator(since = "10.5.0")
  protected final void onAttributeChanged(MDFAttributeInfo attribute, Object oldValue, Object newValue) {
    // marieren, wenn Prüfsumme oder Inferred Identity geändert wurde.

    if (attribute == MDFClass.CHECK_SUM_ATTRIBUTE_INFO || attribute == MDFClass.INFERRED_IDENTITY_ATTRIBUTE_INFO) {
      IDynamicLoadService dynamicLoadService = null;
      if (mdfGetOutermostPackage().getDB() != null) {
        dynamicLoadService = mdfGetOutermostPackage().getDB().getDynamicLoadService();
      }
      if (newValue != null || (dynamicLoadService != null && dynamicLoadService.isDynamicLoadActive(null))) {
        MDFOutermostPackage mdfGetOutermostPackage = mdfGetOutermostPackage();
        ((MDFOutermostPackageImpl) mdfGetOutermostPackage).markFileAsChanged(this);
      }
    }
    if (MDFClass.ORIG_FILE_NAME_ATTRIBUTE_INFO == attribute) {
      /*
       * we originalFileName is set with value then we have to rename the existing(current) file behind the scene. (silently)
       */
      if (repository.isMerging() && oldValue instanceof String) {
        String oldFileName = (String) oldValue;
        final Optional<File> localFile = Optional.ofNullable(getFile()).map(IFileResource::getFile);
        if (localFile.isPresent()) {
          File oldFile = new File(localFile.get().getParent() + File.separator + oldFileName);
          if (oldFile.exists()) {
            if (!oldFile.renameTo(localFile.get())) {
              throwRenamingException(Messages.getString("MDFFileImpl.cannot.rename.invalid.name"),
                  FileActionValidationStatusCode.STATUS_CODE_CAN_NOT_RENAME_WRONG_FILE_NAME);
            }
          }
        }
      }
    }
  }

  @ReferencedByCodeGenerator(since = "10.5.0")
  protected final void onNameChanged(MDFAttributeInfo nameAttribute, Object oldValue, Object newValue, Locale locale) {
    final boolean ignoreRename = repository.isUndoingOrRedoing()
        || repository.isMerging()
        || repository.isRestoring()
        || repository.isLocalFileRenamingDisabled();
    if(ignoreRename) {
      return;
    } else if (Objects.equals(oldValue, newValue) || isEmptyString(newValue, locale)) {
      return;
    }

    final IFileResource resourceOfFileToRename = getFile();
    if (resourceOfFileToRename!= null && newValue.equals(resourceOfFileToRename.getFileName())) {
      return;
    }

    // The placeholder is compared by identity, not by equals.
    if (locale == PRIMARY_LOCALE_PLACEHOLDER) {
      onPrimaryLocaleNameChanged(nameAttribute, (String) newValue);
      return;
    } else {
      final Locale primaryLocale = repository.getPrimaryLocale();
      if (Objects.equals(primaryLocale, locale)) {
        onPrimaryLocaleNameChanged(nameAttribute, (String) newValue);
        return;
      } else if (locale == null) {
        // no locale given: use the value of the primary locale
        onPrimaryLocaleNameChanged(nameAttribute, (String) LocalizedPropertyEventHandler
            .localizedValue(newValue, primaryLocale, primaryLocale));
        return;
      }
    }
    // now locale is set, the primary one is not changed, nothing to rename
    return;
  }

  /**
   * we have to check explicitly some cornercases, when the name is to be rejecteded for MDFFile
   *
   * @param newValue
   * @param locale
   * @return true if the new value has to be rejected
   */
  private static boolean isEmptyString(Object newValue, Locale locale) {
    return newValue == null || isEmptyString(newValue) || isEmptyLocalization(newValue, locale);
  }

  /**
   * Whitespace also counts as empty: "  " trims to "" and gives true.
   */
  private static boolean isEmptyString(Object newValue) {
    return (newValue instanceof String && ((String) newValue).trim().isEmpty());
  }

  /**
   * Only a localized string is checked for the given locale. If its value there is null, the
   * instanceof test in isEmptyString fails and the value is not treated as empty.
   */
  private static boolean isEmptyLocalization(Object newValue, Locale locale) {
    if (!(newValue instanceof MDFLocalizedString)) {
      return false;
    } else {
      String localizedValue = ((MDFLocalizedString) newValue).getValue(locale);
      return isEmptyString(localizedValue);
    }
  }

  /**
   * Always throws. The conflict names this object with a rename detail, and a null or empty
   * message uses the constructor without a message.
   */
  private void throwRenamingException(String message, FileActionValidationStatusCode code) {
    Conflict conflict = new Conflict(this);
    conflict.addConflictDetails(new RenameConflictDetail(this));
    if (message != null && !message.isEmpty()) {
      throw new RenamingException(message,
          new FileActionValidationResult(code, Collections.singletonList(conflict)));
    } else {
      throw new RenamingException(new FileActionValidationResult(code, Collections.singletonList(conflict)));
    }
  }

  /**
   * A file in transfer throws before anything changes. If the legal name differs from the
   * requested one, only the write-back happens in this call and no rename is started here;
   * otherwise the name is validated and renamed. The uniqueness suffix is reset afterwards in both
   * cases when the utility allows it.
   */
  private void onPrimaryLocaleNameChanged(final MDFAttributeInfo nameAttribute, final String theNewName) throws RenamingException {
    if (isInTransfer()) {
      throwRenamingException(null,
          FileActionValidationStatusCode.STATUS_AFFECTED_FILES_IN_TRANSFER);
    }

    // Example: " report.pdf " trims to "report.pdf", which differs from the input, so the trimmed
    // name is written back.
    String legalName = createLegalName(theNewName);
    if (!legalName.equals(theNewName)) {
      // write back legal name
      nameAttribute.setValue(this, legalName);
    } else {
      if (!isFileNameValidIfNoFileManager(legalName)) {
        throwRenamingException(Messages.getString("MDFFileImpl.cannot.rename.invalid.name"),
            FileActionValidationStatusCode.STATUS_CODE_CAN_NOT_RENAME_WRONG_FILE_NAME);
      }
      renameWithFileManager(legalName);
    }
    if (UniqueNameUtility.canResetUniquenessNameSuffix(this, legalName, nameAttribute.getName())) {
      setNameUniquenessSuffix(null);
    }
  }

  /**
   * Without a file manager nothing is done here. With one, any validation level other than user
   * interaction renames with validation switched off, and a failed result becomes a
   * RenamingException carrying the validation result.
   */
  private void renameWithFileManager(String legalName) throws RenamingException {
    IMDFFileManager fileManager = mdfGetOutermostPackage().getFileManager();
    if (fileManager == null) {
      return; //rename locally
    }

    RenameFileEnvironment env = RenameFileEnvironment.create()
        .setMDFFile(this)
        .setNewValue(legalName);

    IResultStatus<FileActionValidationResult> result = null;
    if (!IMDFFileManager.FileValidationLevel.ENABLE_USER_INTERACTION.equals(fileManager.getValidationLevel())) {
      result = renameWithDisabledValidation(fileManager, env);
    } else {
      result = fileManager.rename(env);
    }

    if (!result.isOK()) {
      throw new RenamingException(result.getMessage(), result.getResult());
    }
  }

  /**
   * The disabled level is requested for the rename only; the returned handle is closed when the
   * try block exits, also when rename throws.
   */
  private static IResultStatus<FileActionValidationResult> renameWithDisabledValidation(IMDFFileManager fileManager,
      RenameFileEnvironment env) {
    IResultStatus<FileActionValidationResult> result;
    //disable the validation in order to overrun possible ASKs
    try (MDFAutoCloseable v = fileManager.execWithValidationLevel(IMDFFileManager.FileValidationLevel.DISABLED)) {
      result = fileManager.rename(env);
    }
    return result;
  }

  /**
   * if we have no fileManager set, check if file location is ok reflecting new name
   *
   * @param fileName
   * @return true if the name can be used for a file
   */
  private boolean isFileNameValidIfNoFileManager(String fileName) {
    try {
      IMDFFileManager fileManager = mdfGetOutermostPackage().getFileManager();
      if (fileManager != null) {
        return true;
      } else {
        if (fileName == null || fileName.isEmpty()) {
          return false;
        } else {
          StringBuilder tempName = new StringBuilder(fileName);
          // Example: "a" becomes "aXX" before it is used as the prefix.
          while (tempName.length() < 3) {
            // pad the prefix to at least 3 chars
            tempName.append('X');
          }
          Path tempPath = Files.createTempFile(tempName.toString(), null);
          Files.deleteIfExists(tempPath);
          return true;
        }
      }
    } catch (IOException | IllegalArgumentException e) {
      Log.logException("Exception on isFileNameValid", e, new Object[0]);
      return false;
    }
  }

  /**
   * Trims the name; with a file manager, that manager then picks the name this object may take for
   * the trimmed value.
   */
  private String createLegalName(String newName) {
    IMDFFileManager fileManager = repository.getFileManager();
    return fileManager == null ? newName.trim() : fileManager.getPossibleNewNameForMDFFile(this, newName.trim());
  }

  @Override
  protected void internalPostXmiIdChange(String oldXmiId, String newXmiId) {
    if (oldXmiId == null || newXmiId == null || repository.getDB().isNewObject(oldXmiId)) {
      // We set the value if and only if the following conditions are fullfilled:
      // (a) Earlier there was no inferredIdentity set on this (i.e. this is loaded).
      // (b) Its xmiId was changed not while it was new object
      return;
    }
    if (!repository.isDisabledInferredIdentityHandling()) {
      String inferredIdentity = getInferredIdentity();
      if (inferredIdentity == null) {
        setInferredIdentity(createInferredIdentityValue(oldXmiId));
      }
    }
  }

  private String createInferredIdentityValue(String xmiId) {
    return mdfGetOutermostPackage().getDB().createInferredIdentityValue(xmiId);
  }

  @ReferencedByCodeGenerator(since = "?")
  @Override
  protected void cloneAttributes(MDFObject destination, CloneEnvironment cloneEnvironment) {
    if (destination instanceof MDFFileImpl) {
      cloneInferredIdentityAttribute(destination, cloneEnvironment);
    }
    super.cloneAttributes(destination, cloneEnvironment);
  }

  /**
   * For a destination in a foreign outermost package, force and none clear the identity,
   * useInferredIdentity copies or derives it, and other strategies leave it untouched. Clones
   * within the same package always copy or derive it.
   */
  protected void cloneInferredIdentityAttribute(MDFObject destination, CloneEnvironment cloneEnvironment) {
    boolean isReuse = cloneEnvironment.isReuse(this);
    if (cloneEnvironment._foreignDestinationOutermostPackage) {
      final CloneEnvironment.FileCloningStrategy fileCloningStrategy = cloneEnvironment._fileCloningStrategy;
      switch (fileCloningStrategy) {
        case force:
          // the clone gets no inferred identity of the source
          ((MDFFileImpl) destination).setInferredIdentity(null);
          break;
        case none:
          // In this case a possible original file ( see originalFileName attribute) has to be left
          // behind to the source model.
          ((MDFFileImpl) destination).setInferredIdentity(null);
          break;
        case useInferredIdentity:
          internalCloneInferredIdentityAttribute(destination, isReuse);
          break;
        default:
          break;
      }
    } else {
      // local clones: set the inferred identity in the clone as usual
      internalCloneInferredIdentityAttribute(destination, isReuse);
    }
  }

  /**
   * When there is neither an identity nor a resource, or there is a local copy and no reuse, the
   * destination is left unchanged.
   */
  protected void internalCloneInferredIdentityAttribute(MDFObject destination, boolean isReuse) {
    // an existing inferred identity is taken over
    if (getInferredIdentity() != null) {
      ((MDFFileImpl) destination).setInferredIdentity(getInferredIdentity());
    } else if (getFile() != null) {
      // without a local copy, or when reusing the xmi id, derive it from the xmi id of this file
      if (!getFile().hasLocalCopy() || isReuse) {
        ((MDFFileImpl) destination).setInferredIdentity(createInferredIdentityValue(mdfGetXMIID()));
      }
    }
  }

  @Override
  @ReferencedByCodeGenerator(since = "?")
  public void mdfSwitchToMDFContainer(MContainer<?> newContainer) {
    boolean moveFileAfterUuidChange = false;
    File oldFile = null;
    IFileResource resource = getFile();
    if(resource != null) {
      oldFile = resource.getFile();
    }
    String oldUUID = getUUID();

    super.mdfSwitchToMDFContainer(newContainer);
    moveFileAfterUuidChange = (oldFile != null) && oldFile.isFile()
        && !getUUID().equals(oldUUID);
    if(!moveFileAfterUuidChange) {
      return;
    }

    File newFile = null;
    resource = getFile();
    if(resource != null) {
      newFile = resource.getFile();
    }

    // A missing resource after the switch is logged as a warning, and the old file stays where it
    // is.
    if(newFile == null) {
      Log.log(new Status(IStatus.WARNING, "vellavex.mdf", Messages.getString("MDFFileImpl.warning.missingResourceAfterUuuidChange",getUUID())));
      return;
    }

    if(!newFile.equals(oldFile)) {
      // ALREADY handle the case that the new (expected) file's folder has to be
      // created
      if (!newFile.getParentFile().isDirectory() && !newFile.getParentFile().mkdirs()) {
        Log.log(new Status(IStatus.ERROR, "vellavex.mdf", Messages.getString("MDFFileImpl.error.folderCreation",newFile.getParent(),getUUID())));
        return;
      }
      if(oldFile == null || !oldFile.renameTo(newFile)) {
        Log.log(new Status(IStatus.ERROR, "vellavex.mdf", Messages.getString("MDFFileImpl.error.movingFile",getUUID(),oldFile,newFile)));
        return;
      }
      // A final check that the renamed file really exists at the target; a missing file is only
      // logged.
      if(!newFile.isFile()) {
        Log.log(new Status(IStatus.ERROR, "vellavex.mdf", Messages.getString("MDFFileImpl.error.missginFile",newFile,getUUID())));
      }
    }
  }

  /**
   * Sets the UUID through the given callable while listening on UUID changes and moves the affected files afterwards.
   *
   * @param internalSetUUIDCallable
   * @throws Exception
   */
  /*package*/ void setUuidAndListenOnUuidChangeAndMoveAfectedFiles(final ICallable<Void, Exception> internalSetUUIDCallable) throws Exception {
    // The purpose is unique per object through its hash code, for example hash 12345 gives
    // "MDFObjectImpl#uuid_changes_set_internal_uuid#12345". Because of this a nested UUID set on
    // the same object finds the delta already registered.
    final String deltaPurpose = MDFObjectImpl.class.getSimpleName() + "#uuid_changes_set_internal_uuid#"
        + hashCode();
    if (this._refUuidNew2OldMapping == null) {
      this._refUuidNew2OldMapping = new HashMap<>();
    }
    // Dynamic load and scope handling stay disabled for the whole UUID change, including the move
    // in the finally block.
    try (
        MDFAutoCloseable dynamicLoadDisabled = repository.execWithDynamicLoadDisabled();
        MDFAutoCloseable scopeDisabled = repository.getMdfScopeHandler().execWithDisabledScope()) {
      try {
        // Only the outermost call registers the listener; nested calls just run the setter, so all
        // changes end up in one map.
        if (!repository.getDeltaListeners().hasRegisteredDelta(deltaPurpose)) {
          FileExportImportHelper.runListenOnUUIDChangesOnFileArtifacts(repository, deltaPurpose, _refUuidNew2OldMapping,
              internalSetUUIDCallable);
        } else {
          internalSetUUIDCallable.call();
        }
      } finally {
        // Ensures to move the file only if we are sure that UUID changes are finished (execution is complete and no nested call to setUUID are in progress)
        if (!repository.getDeltaListeners().hasRegisteredDelta(deltaPurpose) && !_refUuidNew2OldMapping.isEmpty()) {
          moveFileOnUUIDChange(_refUuidNew2OldMapping);
          _refUuidNew2OldMapping = null;
        }
      }
    }
  }

  /**
   * Sets the UUID and moves the affected files unless moving on UUID change is disabled.
   *
   * @param elementUuid
   * @param autoExtractContainerInformation
   * @param referencedObj
   * @param uuid
   */
  @Override
  protected void mdfInternalSetUUID(final String elementUuid, final boolean autoExtractContainerInformation,
      final MDFObjectImpl referencedObj, final String uuid) {
    // With moving disabled, the UUID is set directly and no map is collected.
    if (this.repository.isMovingOfFileOnUuidChangeDisabled()) {
      super.mdfInternalSetUUID(elementUuid, autoExtractContainerInformation, referencedObj, uuid);
      return;
    }
    try {
      // The callable runs the superclass setter, so the listener sees the real UUID change.
      final ICallable<Void, Exception> internallSetUUIDCallable = new ICallable<Void, Exception>() {
        @Override
        public Void call() throws Exception {
          MDFFileImpl.super.mdfInternalSetUUID(elementUuid, autoExtractContainerInformation, referencedObj, uuid);
          return null;
        }
      };
      setUuidAndListenOnUuidChangeAndMoveAfectedFiles(internallSetUUIDCallable);
    } catch (Exception e) {
      // Any exception from the setter or the move, checked or not, is rethrown wrapped in a
      // RuntimeException.
      throw new RuntimeException(e);
    }
  }

  /**
   * Returns the live map itself, or null when no change is pending after a move.
   */
  public Map<String, String> getUUIDMapping() {
    return this._refUuidNew2OldMapping;
  }
}
