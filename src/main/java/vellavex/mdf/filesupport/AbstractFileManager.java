/*
 * Base implementation of IMDFFileManager in which many operations are no-ops that return
 * OK_STATUS, false or null, or throw UnsupportedOperationException, for subclasses to override.
 * Real work is done in three places. readRichTextData detects a rich text without content and
 * either records it for later loading or calls restoreRichTextFromPlainText, which rebuilds the
 * content from the plain text, rewires the referencing objects and re-keys the shared uuids map.
 * Further logic covers checksum comparison and collecting the MDFFile objects of a package or
 * below one object.
 */
package vellavex.mdf.filesupport;

import vellavex.log.Log;
import vellavex.mdf.filesupport.importexport.FileImportResult;
import vellavex.mdf.filesupport.richtext.IRichTextResource;
import vellavex.mdf.filesupport.richtext.RichTextImportResult;
import vellavex.mdf.util.UUIDFactory;
import vellavex.utilities.Pair;
import vellavex.utilities.collections.Triple;
import vellavex.utilities.concurrent.CallableAdapter;
import vellavex.utilities.status.IResultStatus;
import vellavex.utilities.uuid.UUIDUtility;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import almeRel.RichTextHelper;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeListener;

import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFFile;
import ru.jallezo.mdf.ext.MDFFile2;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl.MDFAutoCloseable;
import ru.jallezo.mdf.impl.MDFRichText;
import ru.jallezo.mdf.impl.RestoredMDFRichText;

public abstract class AbstractFileManager implements IMDFFileManager
{

  /**
   * A little helper method to read the content data of a rich text,
   * restoring it from its plain text if no content is available.
   */
  protected RichTextData readRichTextData(MDFRichText mdfText,
      String key,
      boolean attemptRestore,
      boolean keepInternalFileId,
      Map<String, List<Pair<String, String>>> uuids,
      List<IRichTextResource> restoredResources,
      Map<String, MDFRichText> textsByFileId)
  {
    // restoredText and fileId stay null when the text already has content, so the returned
    // RichTextData then carries only the original checksum and content info.
    RestoredMDFRichText restoredText = null;
    String fileId = null;
    String md5 = mdfText.getCheckSum();
    Pair<Long, Map<String, Pair<byte[], Boolean>>> contentInfo = RichTextHelper.getContentInfo(mdfText);
    // Content counts as missing when the first value of the pair is zero or the map is null.
    if (contentInfo.getValue1().longValue() == 0l || contentInfo.getValue2() == null)
    {
      // Only a text that was not loaded from the repository is left unrestored when attemptRestore
      // is set. The loop expects uuids to map key to a list, and each listed reference is logged
      // as a warning.
      if (attemptRestore && !mdfText.wasContentLoadFromReposiotry())
      {
        Log.trace(Messages.getString("Filetransfer.warning.noLoadedRichTextWithoutContent", key), new Object[0]); //$NON-NLS-1$
        List<Pair<String, String>> refs = uuids.get(key);

        for (Pair<String, String> pair : refs)
        {
          Log.warning(Messages.getString("Filetransfer.warning.noLocalRichTextContent2"), //$NON-NLS-1$
              new Object[] { pair.getValue1(), pair.getValue2(), key, mdfText.getFileId() });

        }
        // textsByFileId is optional; when given, it collects the skipped texts by file id so the
        // caller can fetch their content later.
        if(textsByFileId != null){
          textsByFileId.put(mdfText.getFileId(), mdfText);
        }

        // Null tells the caller that nothing was read or restored for this text.
        return null;
      }
      // Reached when attemptRestore is false or the content had been loaded from the repository.
      // Checksum, content info and file id are then all taken from the rebuilt text rather than
      // the original.
      restoredText = restoreRichTextFromPlainText(mdfText, keepInternalFileId, uuids, restoredResources);
      md5 = restoredText.getCheckSum();
      contentInfo = RichTextHelper.getContentInfo(restoredText);
      fileId = restoredText.getNewFileID();
    }

    return new RichTextData(restoredText, fileId, md5, contentInfo);
  }

  /**
   * A little helper method to restore the rich text content from its plain text
   */
  protected RestoredMDFRichText restoreRichTextFromPlainText(MDFRichText mdfText,
      boolean keepInternalFileId,
      Map<String, List<Pair<String, String>>> uuids,
      List<IRichTextResource> restoredResources)
  {
    String richTextUuid = mdfText.getUUID();
    String fileId = mdfText.getFileId();
    // With keepInternalFileId false, a freshly generated GUID replaces the existing file id, so
    // the restored content is stored under a new id.
    if (!keepInternalFileId)
    {
      fileId = UUIDFactory.generateGUID();
    }
    // The checksum handed to the new rich text data is computed from the rich text's UUID, not
    // from its text.
    String md5 = UUIDUtility.createMD5HashUUID(richTextUuid);
    Log.warning(Messages.getString("Filetransfer.warning.restoringRichTextContent_1", richTextUuid), //$NON-NLS-1$
        new Object[] {});
    MDFOutermostPackage outermost = mdfText.getOutermostPackage();
    // A null plain text is restored as empty content.
    String text = mdfText.getPlainText() == null ? "" : mdfText.getPlainText(); //$NON-NLS-1$
    RestoredMDFRichText rt = new RestoredMDFRichText(RichTextHelper.createRichTextData(text, md5, fileId));
    rt.setOutermostPackage(outermost);
    rt.setNewFileId(fileId);

    // Each pair in uuids for this text is (object UUID, attribute name). Every object found in the
    // package gets the restored text set on that attribute; ids not found are skipped. A text with
    // no listed references is stored on its own instead.
    if (uuids.containsKey(richTextUuid))
    {
      for (Pair<String, String> pair : uuids.get(richTextUuid))
      {
        String id = pair.getValue1();
        String name = pair.getValue2();

        MDFObject o = outermost.getElementByUUID(id);
        if (o != null)
        {

          o.mdfSetValue(name, rt);
        }

      }
    }
    else
    {
      rt.storeMDFRichText();
    }

    // getResource is declared by IMDFFileManager, so its behaviour comes from the concrete
    // subclass.
    IRichTextResource resource = getResource(rt);

    // The list is cleared first, so afterwards it holds only this one restored resource.
    if (restoredResources != null)
    {
      restoredResources.clear();
      restoredResources.add(resource);
    }

    // The references are moved from the old UUID key to the restored text's UUID so later lookups
    // find them. If the old key was absent, a null list is stored under the new key.
    List<Pair<String, String>> list = uuids.get(richTextUuid);
    uuids.put(rt.getUUID(), list);
    uuids.remove(richTextUuid);

    Log.warning("Restored RichText: {0}|{1}|{2}|{3}", new Object[] { rt.getUUID(), rt.getCheckSum(), rt.getFileId(), rt.getNewFileID() }); //$NON-NLS-1$ 
    return rt;
  }

  /**
   * Model init is never enabled here, so the returned closeable has nothing to undo and is only
   * there for try-with-resources callers.
   */
  @Override
  public MDFAutoCloseable execWithEnabledModelInit ()
  {
    return new MDFAutoCloseable()
    {
      @Override
      public void close ()
      {
        // no action necessary, no status was changed when calling method
        // #execWithEnabledModelInit or #isModelInitEnabled
      }
    };
  }

  @Override
  public boolean isModelInitEnabled ()
  {
    return false;
  }

  @Override
  public void removeLocalChangedReadOnlyFiles (Set<IMDFResource> not_removable_set)
  {

  }

  @Override
  public IStatus moveFileToBackupFolder (File resolledFile, String id)
  {

    return Status.OK_STATUS;
  }

  @Override
  public void changeUuid (Map<MDFFile, String> affectedFiles)
  {
    // NOP by default
  }

  @Override
  public void changeUuid (Map<MDFFile, String> affectedFiles, IPathToRenameProvider provider)
  {
    // NOP by default
  }

  @Override
  public void collectPotentialFilesForUpdate (Set<? extends IMDFResource> locallyChanged, Collection<MDFFile2> newFilesAddedDuringLastCommit,
      Set<IMDFResource> availableOnServer, Set<IMDFResource> collectTargetSet)
  {
    // Callers reaching this default get an UnsupportedOperationException with an empty message;
    // the same holds for createMDFFile, createMDFFiles and the two resource lookups below.
    throw new UnsupportedOperationException(""); //$NON-NLS-1$
  }

  @Override
  public boolean getCurrentLocallyChangedStatus (MDFFile2 mdfFile)
  {
    return false;
  }

  /**
   * 
   * Default implementation that may be overridden by subclasses.
   * 
   * @param mdfFile
   * @return if not overriden returns always false
   */
  @Override
  public boolean isConfigFile (MDFFile mdfFile)
  {
    return false;
  }

  @Override
  public boolean isModelImExportConfigurationFile (MDFFile mdfFile)
  {
    return false;
  }

  @Override
  public boolean isMangedFilesWorkspaceDefiniton (MDFFile mdfFile)
  {
    return false;
  }

  @Override
  public boolean isMangedFilesDefiniton (MDFFile mdfFile)
  {
    return false;
  }

  @Override
  public void forceUploadDuringNextCommit (MDFFile file)
  {

  }

  /**
   * Default implementation that does nothing and returns
   * {@link Status#OK_STATUS}.
   * @see IMDFFileManager#backupFile(MDFFile, List)
   */
  @Override
  public IStatus backupFile (MDFFile file, List<FileChange> rollbackActions)
  {
    return Status.OK_STATUS;
  }

  /**
   * Default implementation that does nothing and returns
   * {@link Status#OK_STATUS}.
   * @see IMDFFileManager#backupFile(MDFFile, String, List)
   */
  @Override
  public IStatus backupFile (MDFFile file, String content, List<FileChange> rollbackActions)
  {
    return Status.OK_STATUS;
  }
  
  @Override
  public IStatus deleteFile (MDFFile file)
  {
    return Status.OK_STATUS;
  }
  
  @Override
  public IStatus restoreDeletedFile (MDFFile file)
  {
    return Status.OK_STATUS;
  }
  
  @Override
  public IStatus restoreBackupFile (MDFFile file, List<FileChange> rollbackActions)
  {
    return Status.OK_STATUS;
  }

  /**
   * Default implementation that returns always <code>OK_STATUS</code>.
   * @see IMDFFileManager#restoreBackupFile(MDFFile, String, List)
   */
  @Override
  public IStatus restoreBackupFile (MDFFile file, String content, List<FileChange> rollbackActions)
  {
    return Status.OK_STATUS;
  }

  /**
   * Base implementation. Returns null.
   * 
   * @see vellavex.mdf.filesupport.IMDFFileManager#getHost(String)
   */
  @Override
  public String getHost (String repCon)
  {

    return null;
  }

  /**
   * Base implementation. Returns null.
   * 
   * @see vellavex.mdf.filesupport.IMDFFileManager#readFilesFromMasterDB(ru.jallezo.mdf.ext.MDFOutermostPackage,
   *      java.util.Map)
   */
  @Override
  public IResultStatus<FileImportResult> readFilesFromMasterDB (MDFOutermostPackage outermostPackage, Map<MDFFile, String> checksums)
  {
    return null;
  }

  /**
   * Base implementation. Returns null.
   * 
   * @see
   * vellavex.mdf.filesupport.IMDFFileManager#readRichTextsFromMasterDB(ru.jallezo
   * .mdf.ext.MDFOutermostPackage, java.util.List)
   */
  @Override
  public IResultStatus<RichTextImportResult> readRichTextsFromMasterDB (
      MDFOutermostPackage outermostPackage,
      List<MDFRichText> mdfRichTexts)
  {
    return null;
  }

  /**
   * Base implementation. Returns always false.
   * 
   * @see
   * vellavex.mdf.filesupport.IMDFFileManager#hasRepositoryConnection(String)
   */
  @Override
  public boolean hasRepositoryConnection (String conId)
  {

    return false;
  }

  /**
   * Base implementation. Does nothing.
   * 
   * @see vellavex.mdf.filesupport.IMDFFileManager#cleanLocallyCachedFiles(List,
   *      IJobChangeListener)
   */
  @Override
  public void cleanLocallyCachedFiles (List<MDFObject> mdfObjects, IJobChangeListener jobListener)
  {
    // Do nothing by default

  }

  @Override
  public Set<String> checkForNewerDocumentsAvailableInReposiotry (CheckForNewerDocumentsEnvironment environment)
  {
    return null;
  }

  @Override
  public IResultStatus<Set<String>> checkForNewerDocumentsAvailableLocally (CheckForNewerDocumentsEnvironment environment)
  {
    return null;
  }

  /**
   * Base implementation. Does nothing.
   * 
   * @see vellavex.mdf.filesupport.IMDFFileManager#undoFileChanges(java.util.List)
   */
  @Override
  public void undoFileChanges (List<FileChange> fileChanges)
  {

  }

  /**
   * Base implementation. Does nothing.
   * 
   * @see vellavex.mdf.filesupport.IMDFFileManager#redoFileChanges(java.util.List)
   */
  @Override
  public void redoFileChanges (List<FileChange> fileChanges)
  {

  }

  /**
   * Base implementation. Returns null.
   * 
   * @see vellavex.mdf.filesupport.IMDFFileManager#getRepositoryConnection(String)
   */
  @Override
  public String getRepositoryConnection (String id)
  {

    return null;
  }

  /**
   * Base implementation. Returns false.
   * 
   * @see vellavex.mdf.filesupport.IMDFFileManager#isGetFilesOnLock()
   */
  @Override
  public boolean isGetFilesOnLock ()
  {

    return false;
  }

  /**
   * Base implementation. Does nothing.
   * 
   * @see vellavex.mdf.filesupport.IMDFFileManager#setFileAccessFlag(vellavex.mdf.filesupport.IMDFResource)
   */
  @Override
  public void setFileAccessFlag (IMDFResource file)
  {

  }

  /**
   * Base implementation. Does nothing.
   * @see vellavex.mdf.filesupport.IMDFFileManager#addFileTransferResultListener(vellavex.mdf.filesupport.IFileTransferResultListener)
   */
  @Override
  public void addFileTransferResultListener (
      IFileTransferResultListener listener) {

  }

  /**
   * Base implementation. Does nothing and returns {@code false}.
   * @see vellavex.mdf.filesupport.IMDFFileManager#removeFileTransferResultListener(vellavex.mdf.filesupport.IFileTransferResultListener)
   */
  @Override
  public boolean removeFileTransferResultListener (
      IFileTransferResultListener listener) {
    return false;
  }

  /**
   * Base implementation. Does nothing but returns
   * {@link Status#OK_STATUS}.
   * @see vellavex.mdf.filesupport.IMDFFileManager#moveRelatedFilesToNewLocation(java.util.Map, ru.jallezo.mdf.ext.MDFObject, java.util.List)
   */
  @Override
  public IStatus moveRelatedFilesToNewLocation (
      Map<MDFFile, File> filesToMove, MDFObject targetTargetObject, List<FileChange> changes) {
    return Status.OK_STATUS;
  }
  
  /**
   * Base implementation. Does nothing but returns
   * {@link Status#OK_STATUS}.
   * @see IMDFFileManager#copyRelatedFilesToNewLocation(Set, List)
   */
  @Override
  public IStatus copyRelatedFilesToNewLocation (Set<Triple<MDFFile, MDFFile, File>> filesToCopy, List<FileChange> changes){
    return Status.OK_STATUS;
  }

  /**
   * Base implementation. Does nothing but returns {@code null}.
   * @see vellavex.mdf.filesupport.IMDFFileManager#getRelatedFiles(ru.jallezo.mdf.ext.MDFObject)
   */
  @Override
  public Map<MDFFile, File> getRelatedFiles (MDFObject object) {
    return null;
  }
  
  /**
   * Base implementation. Does nothing but returns {@code null}.
   * @see vellavex.mdf.filesupport.IMDFFileManager#getRelatedFiles(ru.jallezo.mdf.ext.MDFObject, vellavex.mdf.filesupport.IRelatedFileFilter)
   */
  @Override
  public Map<MDFFile, File> getRelatedFiles (MDFObject object, IRelatedFileFilter filter){
    return null;
  }

  /**
   * Base implementation. Does nothing.
   * @see vellavex.mdf.filesupport.IMDFFileManager#copyOrGetFilesOnCheckout(java.util.Map,
   *      java.util.Set, java.util.Map)
   */
  @Override
  public void copyOrGetFilesOnCheckout (Map<String, File> resultMap,
      Set<MDFFile> unknownFiles, Map<String, String> userChecksums) {

  }
  
  /**
   * Base implementation. Does nothing and returns {@code null}.
   * @see IMDFFileManager#getId()
   */
  @Override
  public String getId ()
  {
    return null;
  }

  @Override
  public MDFFile createMDFFile(final MDFFileCreationParameter parameter)
  {
    throw new UnsupportedOperationException(""); //$NON-NLS-1$
  }

  
  @Override
  public Collection<Pair<MDFFile, String>> createMDFFiles(final Collection<MDFFileCreationParameter> paramter)
  {
    throw new UnsupportedOperationException(""); //$NON-NLS-1$
  }
  
  @Override
  public IMDFResource getResourceAndUpdateAtributes (MDFFile file, IPath targetPath)
  {
    throw new UnsupportedOperationException(""); //$NON-NLS-1$
  }
  
  @Override
  public IMDFResource getResourceFromDirectory(MDFFile file, IPath targetPath)
  {
    throw new UnsupportedOperationException(""); //$NON-NLS-1$
  }

  /**
   * Checksums match only when both are non-null and compareTo returns 0. For example, (null, null)
   * gives false, (null, "a1") gives false, and ("a1", "a1") gives true.
   */
  @Override
  public boolean compareChecksum(String localCheckSum, String serverCheckSum)
  {
    if (localCheckSum == null && serverCheckSum == null)
    {
      return false;
    }
    else if (localCheckSum == null && serverCheckSum != null)
    {
      return false;
    }
    else if (localCheckSum != null && serverCheckSum == null)
    {
      return false;
    }
    else if (localCheckSum != null && localCheckSum.compareTo(serverCheckSum) == 0)
    {
      return true;
    }

    return false;
  }

  @Override
  public Collection<MDFFile> getAllMDFFileObjects (MDFOutermostPackage mdfop, boolean onlyLoaded)
  {
    // Gathers instances of every file base class of the package, either only the loaded ones or
    // all of them, and keeps those that are MDFFile.
    Collection<MDFClass> baseClasses = mdfop.getFileBaseClasses();

    // A HashSet, so an object reached through two base classes is returned once.
    Collection<MDFFile> files = new HashSet<>();
    for (MDFClass c : baseClasses)
    {
      Collection<Object> res = new HashSet<>();
      if (onlyLoaded)
      {
        res.addAll(c.refAllLoadedOfType());
      }
      else
      {
        res.addAll(c.refAllOfType());
      }
      for (Object o : res)
      {
        if (o instanceof MDFFile)
        {
          files.add((MDFFile) o);
        }
      }
    }

    return files;
  }
  
  /**
   * Returns the MDFFile objects below the given object, collected into a fresh list the caller may
   * modify.
   */
  @Override
  public List<MDFFile> getSubsequentMDFFileObjects(MDFObject object){
    final List<MDFFile> subsequentFiles = new ArrayList<>();
    // A null object yields an empty list.
    if(object == null){
      return subsequentFiles;
    }
    
    MDFOutermostPackage outermostPackage = object.mdfGetOutermostPackage();
    Set<MDFObject> roots = outermostPackage.getRoots();
    
    // When the object is the package's only root, every loaded instance of the file base classes
    // is taken instead of walking children. Each instance is cast to MDFFile directly, unlike
    // getAllMDFFileObjects, which filters with instanceof.
    if(roots.size() == 1 && roots.iterator().next().equals(object)){
      Iterator<MDFClass> iterator = outermostPackage.getFileBaseClasses().iterator();
      while(iterator.hasNext()){
        Collection<Object> collection = iterator.next().refAllLoadedOfType();
        Iterator<Object> fileIterator = collection.iterator();
        while(fileIterator.hasNext()){
          subsequentFiles.add((MDFFile)fileIterator.next());
        }
      }
      
      return subsequentFiles;
    }
    
    // Otherwise the children are walked inside execWithDynamicLoadDisabled. The package must be an
    // MDFOutermostPackageImpl for that cast, and the try block closes the returned handle after
    // the walk.
    try(MDFAutoCloseable ac = ((MDFOutermostPackageImpl)object.mdfGetOutermostPackage()).execWithDynamicLoadDisabled()){
      MDFObjectUtil.executeForEachChild(object, new CallableAdapter<Void, MDFObject, RuntimeException>(){

        @Override
        public Void call(){
          // _input holds the child currently visited; only children that are MDFFile are
          // collected.
          if(_input instanceof MDFFile){
            subsequentFiles.add((MDFFile)_input);
          }
          return null;
        } 
      });
    }
    catch(Throwable e){
      // Any throwable from the walk or the close, checked or not, is rethrown unchanged. The outer
      // throw is never reached, because sneakyThrow throws itself; it only lets the block end
      // without a return.
      throw sneakyThrow(e);
    }
    
    return subsequentFiles;
  }

  @Override
  public boolean isMarkedAsChanged(MDFFile2 file)
  {
    return false;
  }

  @Override
  public boolean isMarkedAsChanged(MDFFile2 file, boolean fast)
  {
    return false;
  }

  /**
   * Together with isMarkedAsChanged, these defaults make CheckForNewerDocumentsEnvironment keep no
   * resource for this manager, because it requires canBeMarkedAsChanged to return true.
   */
  @Override
  public boolean canBeMarkedAsChanged(MDFFile2 file)
  {
    return false;
  }

  @Override
  public boolean canBeMarkedAsChanged(MDFFile2 file, boolean fast)
  {
    return false;
  }

  /**
   * Rethrows the given throwable without wrapping it, even if it is checked.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow (Throwable thrown) throws T
  {
    // The cast to T is erased at runtime, so the given throwable is thrown as it is, even a
    // checked one the method does not declare.
    throw (T) thrown;
  }

}
