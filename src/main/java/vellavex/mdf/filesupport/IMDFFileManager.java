package vellavex.mdf.filesupport;

import vellavex.mdf.filesupport.importexport.FileImportResult;
import vellavex.mdf.filesupport.richtext.IRichTextResource;
import vellavex.mdf.filesupport.richtext.RichTextImportResult;
import vellavex.mdf.filesupport.validator.FileActionValidationResult;
import vellavex.utilities.Pair;
import vellavex.utilities.collections.Triple;
import vellavex.utilities.status.IResultStatus;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.IJobChangeListener;

import ru.jallezo.mdf.ext.MDFFile;
import ru.jallezo.mdf.ext.MDFFile2;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import ru.jallezo.mdf.impl.MDFRichText;

/**
 * Container interface for MDFFileManager
 *
 */
public interface IMDFFileManager  {

    /**
     * the char to use as file id prefix for non committed files
     */
    public static final char NON_COMMITED_FILEID_PREFIX_CHAR = '_';
    /**
     * the old char to use as file id prefix for non committed files
     */
    public static final char OLD_NON_COMMITED_FILEID_PREFIX_CHAR = '.';
    /**
     * a String containing the file id prefix for non committed files
     */
    public static final String NON_COMMITED_FILEID_PREFIX = new String(new char[] { NON_COMMITED_FILEID_PREFIX_CHAR });
    /**
     * a String containing the old file id prefix for non committed files
     */
    public static final String OLD_NON_COMMITED_FILEID_PREFIX = new String(new char[] { OLD_NON_COMMITED_FILEID_PREFIX_CHAR });

    /**
     * the family for the file download job
     */
    public static final String FILE_DOWNLOAD_JOB_FAMILY = "File download job";
    /**
     * the family for the file download job monitor
     */
    public static final String FILE_DOWNLOAD_JOB_FAMILY_MONITOR = "Monitor for file download job";
    /**
     * the path name for old file when keeping file id
     */
    public static final String OLD_PATH = "Old";

    /**
     * for this rich text, return its IMDFResource (if existence is read-only and resides somewhere in the PM's CVS. The resource can be retrieved via the IResourceManager.
     * @param richText the rich text object
     * @return the IMDFResource or null if the rich text is a local only item
     */
    public IRichTextResource getResource(MDFRichText richText);
    /**
     * for this file, return its IMDFResource (if existence is read-only and resides somewhere in the PM's CVS. The resource can be retrieved via the IResourceManager.
     * @param mdfFile the file
     * @return the IMDFResource or null if the file is a local only item
     */
    public IFileResource getResource(MDFFile mdfFile);



    /**
     * for this file, return its IMDFResource (if existence is read-only and resides somewhere in the PM's CVS. The resource can be retrieved via the IResourceManager. The local
     * resource attributes are updated.
     * @param mdfFile the file
     * @param dir the directory for the CVS module (e.g project), not the file location!
     * @return the IMDFResource or null if the file is a local only item
     */
    public IMDFResource getResourceAndUpdateAtributes(MDFFile mdfFile, IPath dir);

    /**
     * for this file, return its IMDFResource (if existence is read-only and resides somewhere in the PM's CVS. The resource can be retrieved via the IResourceManager.
     * @param mdfFile the file
     * @param dir the directory for the CVS module (e.g project), not the file location!
     * @return the IMDFResource or null if the file is a local only item
     */
    public IMDFResource getResourceFromDirectory(MDFFile mdfFile, IPath dir);

    /**
     * Copies the file to its destination in the workspace and returns its resources
     * @param file the file
     * @param theFile the file on disk
     * @return result status and the resource
     */
    public IResultStatus<IMDFResource> copyFileIntoWorkspaceAndGetResources(MDFFile file, final File theFile);

    /**
     * Moves file to its destination in the workspace and returns its resources
     * @param file the file
     * @param theFile the file on disk
     * @return result status and the resource
     */
    public IResultStatus<IMDFResource> moveFileIntoWorkspaceAndGetResources(MDFFile file, final File theFile);

    /**
     * Creates a new MDFFile object.
     * @param params the creation parameters
     * @return the created file
     */
    public MDFFile createMDFFile(MDFFileCreationParameter params );

    /**
     * Creates new MDFFile objects.
     * @param params the creation parameters
     * @return the created files, each paired with a string
     */
    public Collection<Pair<MDFFile, String>> createMDFFiles(Collection<MDFFileCreationParameter> params);

    /**
     * Stores the content into the repository. This is done without undo / redo support, ie it happens immediately and non cancelable.
     * @param inEnv the environment for putting files.
     * @param monitor the progress monitor
     * @return the result status. The object represented by the status is undefined.
     */
    public IStatus putFiles( final PutFilesEnvironment inEnv,  IProgressMonitor monitor);

    /**
     * Stores the content of the objects into the repository. This is done with undo / redo support, ie it happens in an operation and is cancelable.
     * @param inEnv the environment for checking in rich texts.
     * @param monitor the progress monitor
     * @return the result status. The object represented by the status is undefined.
     */
    public IStatus putRichTexts( final PutRichTextsEnvironment inEnv,  IProgressMonitor monitor);

    /**
     * Gets the contents of the files.
     * @param inEnv the environment for getting rich texts / files.
     * @param monitor the progress monitor
     * @return the result status and a pair with a Set of MDFRichText objects and another set of IResource objects. The elements of both sets have to be casted individually to the
     * appropriate types, as those might differ from the ones requested. If the status is errors, then no files could be downloaded, otherwise some or all could be downloaded.
     */
    public IResultStatus<Pair<Set<Object>, Set<IMDFResource>>> getFiles( final GetFilesAndRichTextsEnvironment inEnv,  IProgressMonitor monitor);


    /**
     * Compares a local checksum with a remote one, for example one produced by calculateChecksum,
     * to decide whether the contents of a file differ.
     */
    public boolean compareChecksum(final String localChecksum, final String remoteChecksum);

    /**
     * Computes the checksum of the given file on disk, in the form that compareChecksum expects.
     */
    public String calculateChecksum(final File file);

    /**
     * Get the repository connection
     */
    public String getRepositoryConnection(final String file_id);
    /**
     * Signals whether the files are to be fetched when a lock is taken on the owning object.
     */
    public boolean isGetFilesOnLock();
    /**
     * Updates the access flag of the given resource.
     */
    public void setFileAccessFlag(final IMDFResource resource);

    /**
     * Add an observer for download / upload result processing.
     * @param observer the observer
     */
    public void addFileTransferResultListener(IFileTransferResultListener observer);

    /**
     * Remove an observer for download / upload result processing.
     * @param observer the observer
     * @return false if no such was present, true otherwise
     */
    public boolean removeFileTransferResultListener(IFileTransferResultListener observer);
    /**
     * Moves the related files of an object to a new location.
     * @param newLocations the new locations for related files
     * @param parent the parent object, which is responsible for structuring the files
     * @param changes The object to write the list of undo / redo operations to.
     * @return the result status of the operation
     */
    public IStatus moveRelatedFilesToNewLocation(Map<MDFFile, File> newLocations, MDFObject parent, List<FileChange> changes);
    /**
     * Copies the related files of an object to a new location.
     * @param newLocations the new locations for related files
     * @param changes The object to write the list of undo / redo operations to.
     * @return the result status of the operation
     */
    public IStatus copyRelatedFilesToNewLocation(Set<Triple<MDFFile, MDFFile, File>> newLocations, List<FileChange> changes);

    /**
     * Gets the related files of a function element.
     * @param parent the parent function element
     * @return the related local files with their file location files
     */
    public Map<MDFFile, File> getRelatedFiles(MDFObject parent);

    /**
     * Gets the related files of a function element.
     * @param parent the parent function element
     * @param relatedFileFilter that can be used to filter related files
     * @return the related local files with their file location files
     */
    public Map<MDFFile, File> getRelatedFiles(MDFObject parent, IRelatedFileFilter relatedFileFilter);
    /**
     * Copies or gets related files using some heuristic. If the filename contained in the unique url (the last part of the unique url, namely the part after the last slash) can be
     * found in the database, then this file is retrieved to the target location according to FunctionfileNameHelper.getRelativFileLocation({MDFObject}). If not, it is copied from
     * the location given using source id.
     * @param files the map of (URL name of file as in the file object, source id an file in the workspace)
     * @param fileObjects the files relative paths to the file objects
     * @param fileslocation the resulting relative paths to the files (workspace relative paths)
     */
    public void copyOrGetFilesOnCheckout(Map<String, File> files, Set<MDFFile> fileObjects, Map<String, String> fileslocation);
    /**
     * Returns the id of this file manager, under which it is registered in the {@link MDFFileManagerRegistry}.
     * @return the id.
     */
    public String getId();
    /**
     * Gets subsequent nested first-level files. Recursively adds children of MDFFile2 to the resultset.
     * @param parent (MDF-)parent of an object
     * @return the nested MDFFiles
     */
    public List<MDFFile> getSubsequentMDFFileObjects(MDFObject parent);
    /**
     * Retrieve all MDFFile objects in outermostPackage. Files will not be added if they are part of a removed outermost package in the project.
     * @param outermostPackage
     * @param includeNested Add also files from packages with flag isSubsequent
     * @return All MDFFiles in createdOuterMostPackage
     */
    public Collection<MDFFile> getAllMDFFileObjects(MDFOutermostPackage outermostPackage, boolean includeNested);

    /**
     * Undos the file changes.
     * @param from the operations
     */
    public void undoFileChanges(List<FileChange> from);
    /**
     * Redos the file changes.
     * @param from the operations
     */
    public void redoFileChanges(List<FileChange> from);


    /**
     * Attach a file which was selected in a file dialog to the file object.
     * @param params the filename, the file object and if the file should be copied or a link
     * @return the status of the operation
     */
    public IStatus attachFile2MDFFileObject(MDFFileAttachParamter params);

    /**
     * Attaches the local file anew to the file object, possibly under a new parent and name.
     */
    public IStatus reattachFile(MDFFileAttachParameter parameter);
    /**
     * Backs up a file by reading its file id and then making a copy of it with a file id prefixed by NON_COMMITED_FILEID_PREFIX.
     * @param file the file to back up
     * @param changes the list where the changes are appended to
     * @return the result status of the operation
     */
    public IStatus backupFile( MDFFile file, List<FileChange> changes);

    /**
     * Backups the file with a given name.
     * @param file the file.
     * @param backupName the backup name.
     * @param changes the changes list
     * @return the result status.
     */
    public IStatus backupFile( MDFFile file, String backupName, List<FileChange> changes);
    /**
     * Deletes a file permanently. At commit the file is really deleted.
     * @param file the file to delete
     * @return the result status of the operation
     */
    public IStatus deleteFile( MDFFile file);

    /**
     * Restores a file that was marked for deletion.
     * @param file the file object that should be restored to its old state.
     * @return the result status of the operation
     */
    public IStatus restoreDeletedFile( MDFFile file);
    /**
     * Replaces the contents of a file with its backup and adds undo / redo changes to a list.
     * @param file the file to restore
     * @param changes the changes to add the file operations to
     * @return the result 
     */
    public IStatus restoreBackupFile( MDFFile file, List<FileChange> changes);

    /**
     * Replaces the contents of a file with its backup and adds undo / redo changes to a list.
     * @param file the file to restore
     * @param backupName the name of the backup file
     * @param changes the changes to add the file operations to
     * @return the result 
     */
    public IStatus restoreBackupFile( MDFFile file, String backupName, List<FileChange> changes);


    /**
     * Returns the host name for repository
     * @param file the unique name of the repository file
     * @return the host name
     */
    public String getHost(String file);

    /**
     * Reads files from master db.
     * @param root the root ( parent ) element of the files
     * @param destinations the files to save to.
     * @return the result status for the read operation and a list of stream abstractions.
     */
    public IResultStatus<FileImportResult> readFilesFromMasterDB( MDFOutermostPackage root, Map<MDFFile, String> destinations);

    /**
     * Reads rich texts from master db.
     * @param root the root ( parent ) element of the files
     * @param toImport the rich texts to import
     * @return the result status for the read operation and a list of stream abstractions.
     */
    public IResultStatus<RichTextImportResult> readRichTextsFromMasterDB( MDFOutermostPackage root, List<MDFRichText> toImport);

    /**
     * Is the repository open i.e. has connection?
     */
    public boolean hasRepositoryConnection(String file_id);

    /**
     * Removes the locally cached copies of the files of the given objects. The listener is
     * notified about the state changes of the job that does the cleaning.
     */
    public void cleanLocallyCachedFiles( List<MDFObject> objects,  IJobChangeListener listener );

    /**
     * Returns the identifiers of the documents for which a newer version exists in the repository
     * than the one held locally.
     */
    public Set<String> checkForNewerDocumentsAvailableInReposiotry(final CheckForNewerDocumentsEnvironment env);
    /**
     * Like checkForNewerDocumentsAvailableInReposiotry, but compares against local copies, and
     * also returns a result status.
     */
    public IResultStatus<Set<String>> checkForNewerDocumentsAvailableLocally(final CheckForNewerDocumentsEnvironment env);

    /**
     * Gives access to the manager that resolves the locations of files.
     */
    public IFileLocationManager getFileLocationManager();

    /**
     * Tells whether the given file is handled by this manager.
     */
    public boolean isManagedFile(MDFFile file);

    /**
     * Check if this file has mdf_file configuration file name
     * @param file
     * @return
     */
    public boolean isConfigFile(MDFFile file);
    /**
     * Tells whether the file is a configuration file for model import or export.
     */
    public boolean isModelImExportConfigurationFile(MDFFile file);
    /**
     * Tells whether the file is a workspace definition of managed files.
     */
    public boolean isMangedFilesWorkspaceDefiniton(MDFFile file);
    /**
     * Tells whether the file is a definition of managed files.
     */
    public boolean isMangedFilesDefiniton(MDFFile file);

    /**
     * Renames a file as described by the environment. The result pairs two strings, for example
     * the old and the new value.
     */
    public IResultStatus<Pair<String, String>> renameFile(RenameFileEnvironment env);

    /**
     * Selects whether a file is copied or moved.
     */
    enum FileAction { COPY, MOVE };

    /**
     * Marks the file so that it is uploaded at the next commit, even if it is not detected as
     * changed.
     */
    void forceUploadDuringNextCommit(MDFFile file);

    /**
     * Returns whether the file is currently changed locally.
     */
    boolean getCurrentLocallyChangedStatus(MDFFile2 file);

    /**
     * Provides a new value for the file id to set
     * @return
     */
    public String generateFileID();

    /**
     * Adds the resources that may need an update to the resources set. The alreadyCheckedResources
     * set lets a resource that was seen before be skipped.
     */
    void collectPotentialFilesForUpdate(Set<? extends IMDFResource> localChangedResources, Collection<MDFFile2> modifiedFiles, Set<IMDFResource> alreadyCheckedResources,
            Set<IMDFResource> resources);

    /**
     * Reads the rich text data from the cache. If the rich text is in cache, it is read from the cache and converted
     * else it is gotten from the repository and stored in the cache. If the rich text is in the cache, all it's files are checked additionally for validity.
     * @param richText for which to ensure a cached version
     * @param fileID the id of the rich text raw file. For restored rich texts in document files, this may differ from the richText's file id
     * @param storeLocally <code>true</code> if the rich text needs to exist locally
     * @param getFiles <code>true</code> if also the files in the zipped rich text should be get and contained in the return value.
     * @param contents
     * @return the data of the rich text.
     */
    public abstract RichTextData readRichTextData(MDFRichText richText, String fileID, boolean storeLocally, boolean getFiles, Map<String, List<Pair<String, String>>> contents);

    /**
     * For global model development operations, this flag is used to signal that putting the files is called from model init.
     * @return <code>true</code> if the putting a rich text or file is called from model initialization.
     */
    public abstract boolean isModelInitEnabled();

    /**
     * For model initialization purposes, this flag is enabled during executing with enabled model init. After the runnable has been executed, the flag is
     * turned off again.
     */
    public abstract MDFOutermostPackageImpl.MDFAutoCloseable execWithEnabledModelInit();
    /**
     * Removes the resources that are read-only but were changed locally.
     */
    void removeLocalChangedReadOnlyFiles(final Set<IMDFResource> resources);

    /**
     * Moves the given file into the named backup folder, and returns the status of the move.
     */
    public abstract IStatus moveFileToBackupFolder(final File file, final String backupFolder);

    /**
     * Assigns the new identifiers given in the map to the files.
     */
    public abstract void changeUuid(Map<MDFFile, String> newUiids);
    /**
     * Same as the method above, but the provider supplies the paths to rename.
     */
    public abstract void changeUuid(Map<MDFFile, String> newUiids, IPathToRenameProvider p);

    /**
     * Checks if this file should be uploaded during the next commit.
     * @param file the file to check
     * @return true if this file will be committed, otherwise false.
     */
    public boolean isMarkedAsChanged(MDFFile2 file);
   /**
   * Checks if this file and all its parent sub diagram files should be uploaded during the next commit.
   * @param file the file to check
   * @param recurse do also check parent mdf file objects
   * @return true if this file and all its parent mdf file objects in subdiagram hierarchy marked for commit, otherwise false.
   */
    public boolean isMarkedAsChanged(MDFFile2 file, boolean recurse);

    /**
     * Checks if a file can physically can be put into the database.
     * @param file the file to check
     * @return true if the file may be submitted, false otherwise
     */
    public boolean canBeMarkedAsChanged(MDFFile2 file);
    /**
    * Checks if a file can physically can be put into the database.
    * @param file the file to check
    * @param recurse flag signalling if parent mdf file objects should be checked
    * @return true if the file may be submitted, false otherwise
    */
     public boolean canBeMarkedAsChanged(MDFFile2 file, boolean recurse);

    /**
     * How far the file manager validates file actions (e.g. a rename) before it runs them.
     */
    public enum FileValidationLevel
    {
        /** No validation. */
        DISABLED,
        /** Validation without asking the user. */
        ENABLED,
        /** Validation that may ask the user. */
        ENABLE_USER_INTERACTION
    }

    public FileValidationLevel getValidationLevel();

    /**
     * Validates with the given level until the result is closed.
     */
    public MDFOutermostPackageImpl.MDFAutoCloseable execWithValidationLevel(FileValidationLevel level);

    /**
     * Renames the file of a file object.
     */
    public IResultStatus<FileActionValidationResult> rename(RenameFileEnvironment environment);

    /**
     * @return the new name that the file of the object can take, close to the wanted one
     */
    public String getPossibleNewNameForMDFFile(MDFFile file, String wantedName);

    /**
     * @return true if the file object is valid for the file manager (it has a file it manages)
     */
    public boolean isValid(MDFFile file);

    /**
     * @return true if the local file must move when the UUID of the object changes
     */
    public boolean mustMoveAfterUUIDChange(MDFFile file);

    /**
     * Copies, or moves, the local file to the place of the object's new version.
     */
    public IStatus copyForVersionChange(File originalFile, MDFFile file);

    public IStatus moveForVersionChange(File originalFile, MDFFile file);

    /**
     * Deletes the local copy of the object's file.
     */
    public IStatus deleteLocalCopyOfFile(File localFile, MDFFile file);
}
