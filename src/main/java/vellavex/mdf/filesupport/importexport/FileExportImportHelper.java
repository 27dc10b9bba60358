package vellavex.mdf.filesupport.importexport;

import vellavex.authentication.ILogin;
import vellavex.commonresources.services.IDialogService;
import vellavex.core.mm.container.MDFAttributeChange;
import vellavex.core.mm.container.MDFCreateChange;
import vellavex.core.mm.container.MDFDeleteChange;
import vellavex.core.mm.container.MDFRelationChange;
import vellavex.core.mm.container.ModelChangeVisitor;
import vellavex.log.Log;
import vellavex.log.utility.WorkBenchWorkspaceHelper;
import vellavex.mdf.bridge.IMDFModelBridge;
import vellavex.mdf.filesupport.CheckForNewerDocumentsEnvironment;
import vellavex.mdf.filesupport.FileActionsInfoViewPrinterRegistry;
import vellavex.mdf.filesupport.FileStoreData;
import vellavex.mdf.filesupport.GetFilesAndRichTextsEnvironment;
import vellavex.mdf.filesupport.IMDFFileManager;
import vellavex.mdf.filesupport.IMDFResource;
import vellavex.mdf.filesupport.Messages;
import vellavex.mdf.filesupport.PutFilesEnvironment;
import vellavex.mdf.filesupport.filehandler.ManagedFilesChangedEvent;
import vellavex.mdf.filesupport.filehandler.ManagedFilesListenerHandler;
import vellavex.mdf.filesupport.richtext.IRichTextResource;
import vellavex.mdf.filesupport.richtext.LoadableRichTextTransferData;
import vellavex.mdf.filesupport.richtext.OldFileBasedRichTextEntryHandler;
import vellavex.mdf.filesupport.richtext.RichTextExportResult;
import vellavex.mdf.filesupport.richtext.RichTextImportResult;
import vellavex.mdf.filesupport.richtext.StorableRichText;
import vellavex.mdf.filesupport.richtext.StorableRichTextTransferData;
import vellavex.mdf.filesupport.richtext.operations.RichTextLoadTransferOperation;
import vellavex.mdf.filesupport.richtext.operations.RichTextStoreTransferOperation;
import vellavex.mdf.filesupport.richtext.operations.RichTextTransferOperation;
import vi.mdf.nodsl.modeling.util.context.MDFContextUtil;
import vellavex.mdf.util.UUIDFactory;
import vellavex.utilities.Pair;
import vellavex.utilities.collections.Ref;
import vellavex.utilities.concurrent.ICallable;
import vellavex.utilities.fileaccess.FileUtil;
import vellavex.utilities.io.IOUtils;
import vellavex.utilities.io.UnzipEnvironment;
import vellavex.utilities.io.ZIPUtil;
import vellavex.utilities.io.Zip64Util;
import vellavex.utilities.io.Zip64Util.ExtendedZipInputArchive;
import vellavex.utilities.io.ZipEnvirnoment;
import vellavex.utilities.service.IShortTermedServiceUse;
import vellavex.utilities.service.MandatoryOSGiServiceUse;
import vellavex.utilities.status.IResultStatus;
import vellavex.utilities.timing.Profile;
import vellavex.uuid.ComposedUUID;
import vellavex.uuid.ComposedUUIDParser;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import de.schlichtherle.io.FileInputStream;
import de.schlichtherle.io.archive.zip.ZipInputArchive;
import de.schlichtherle.io.archive.zip.ZipOutputArchive;
import de.schlichtherle.io.rof.SimpleReadOnlyFile;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import almeRel.ChangeTrackedObject;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.xml.sax.SAXException;

import ru.jallezo.mdf.ext.MDFFile;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.MDFFileImpl;
import ru.jallezo.mdf.impl.MDFInputOutputUtils;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl.MDFAutoCloseable;
import ru.jallezo.mdf.impl.MDFRichText;
import vi.mdf.nodsl.modeling.util.filesupport.richtext.MDFRichTextLocalDataBaseManager;
import ru.jallezo.mdf.impl.RestoredRichTextData;
import ru.jallezo.mdf.impl.XMI11WriterSAX2;

/**
 * This class helps to export and import the files of the current Model.
 */
public class FileExportImportHelper {

	private static final float TEMP_DB_RATIO_THRESHOLD = 0.75f;
	private static final int MAX_LISTED_ZIP_ERRORS = 20;

	/**
	 * Exports richtext files to the zip file inside the {@link ZipOutputArchive}.
	 * 
	 * @param zos
	 *            the target archive
	 * @param useduuidToRichtextMap
	 *            richtexts to export by their uuid
	 * @param richtexToElementMap
	 *            elements which reference the richtexts
	 * @param mdfop
	 *            owner of the richtexts
	 * @param createTempDb
	 *            whether a temporary database may be created for the export
	 * @param cleanupWorkspace
	 *            whether the richtext workspace directory is deleted afterwards
	 * @return the export result.
	 */
	public static RichTextExportResult exportRichTextFiles(ZipOutputArchive zos, Map<String, MDFRichText> useduuidToRichtextMap,
			Map<String, Set<Pair<String, MDFObject>>> richtexToElementMap, MDFOutermostPackage mdfop, boolean createTempDb, boolean cleanupWorkspace) {
		return exportRichTextFiles(zos, useduuidToRichtextMap, richtexToElementMap, mdfop, createTempDb, cleanupWorkspace, false,
				new NullProgressMonitor());
	}

	/**
	 * Exports richtext files to the zip file inside the {@link ZipOutputArchive}.
	 * 
	 * @param zos
	 *            the target archive
	 * @param useduuidToRichtextMap
	 *            richtexts to export by their uuid
	 * @param richtexToElementMap
	 *            elements which reference the richtexts
	 * @param mdfop
	 *            owner of the richtexts
	 * @param createTempDb
	 *            whether a temporary database may be created for the export
	 * @param cleanupWorkspace
	 *            whether the richtext workspace directory is deleted afterwards
	 * @param cleanupDb
	 *            whether the local richtext database is cleaned up before the export
	 * @param monitor
	 *            progress monitor
	 * @return the export result.
	 */
	public static RichTextExportResult exportRichTextFiles(ZipOutputArchive zos, Map<String, MDFRichText> useduuidToRichtextMap,
			Map<String, Set<Pair<String, MDFObject>>> richtexToElementMap, MDFOutermostPackage mdfop, boolean createTempDb, boolean cleanupWorkspace,
			boolean cleanupDb, IProgressMonitor monitor) {

		// Returns null, not an empty result, when nothing is to be exported, so callers must
		// handle null.
		if (useduuidToRichtextMap.isEmpty()) {
			return null;
		}

		Map<String, MDFRichText> richtextsToDownload = new HashMap<>();
		List<Pair<String, Throwable>> errors = new ArrayList<>();
		RichTextExportResult result = new RichTextExportResult();

		// collect richtext to download
		for (Entry<String, MDFRichText> richtextEntry : useduuidToRichtextMap.entrySet()) {
			String richtextUuid = richtextEntry.getKey();
			// An entry with a null or empty uuid is skipped with a warning.
			if (richtextUuid == null || richtextUuid.isEmpty()) {
				Log.warning(Messages.getString("FileExportImport.waring.richTextInvalidUuid", richtextUuid), new Object[] {});
				continue;
			}

			MDFRichText richtext = richtextEntry.getValue();
			if (richtext == null) {
				Log.warning(Messages.getString("FileExportImport.waring.richTextInvalid"), new Object[] {});
				continue;
			}

			boolean richtextContentIsEmpty = richtext.getAllRichTextContent(false).isEmpty();
			// An empty richtext with no committed fileId cannot be fetched from anywhere. It is
			// only logged and not exported.
			if (richtextContentIsEmpty && (richtext.getFileId() == null || richtext.getFileId().isEmpty()
					|| richtext.getFileId().startsWith(IMDFFileManager.NON_COMMITED_FILEID_PREFIX)
					|| richtext.getFileId().startsWith(IMDFFileManager.OLD_NON_COMMITED_FILEID_PREFIX))) {
				logInvalidRichTextFileIds(mdfop, richtexToElementMap, richtextUuid, richtext.getFileId());

			} else {
				// Only empty richtexts with a usable fileId need a download. Richtexts that
				// already have content are exported from the local database as they are.
				if (richtextContentIsEmpty && !richtextsToDownload.containsKey(richtextUuid)) {
					if (Profile.DEBUG) {
						Log.printInfoText(Messages.getString("FileExportImport.info.richTextDownload", richtext.getFileId()), new Object[] {});
					}
					richtextsToDownload.put(richtextUuid, richtext);
				}
			}
		}

		// Load all "lazy" loaded richtexts. If a richtext should be downloaded and mdfop is offline it
		// will not be downloaded!!!
		if (!richtextsToDownload.isEmpty()) {
			// When offline, the referencing elements are reported invalid instead of being
			// downloaded. A uuid without an element set in richtexToElementMap is skipped.
			if (mdfop.getDB().isInOfflineMode()) {
				// report the elements which reference a richtext that cannot be downloaded as invalid
				for (Entry<String, MDFRichText> entry : richtextsToDownload.entrySet()) {
					Set<Pair<String, MDFObject>> pairList = richtexToElementMap.get(entry.getKey());
					if (pairList != null && !pairList.isEmpty()) {
						result.getInvalidElements().addAll(pairList);
					}
				}

			} else {
				// load => download richtexts
				loadRichTexts(preapareRichTextsForLoading(new LoadableRichTextTransferData(richtextsToDownload.values())));
			}
		}

		// add rich text entries.
		File tempDb = null;
		try {
			File workspaceFolder = mdfop.getRichTextWorkspaceDirectory();
			try {

				// Either unused richtexts are cleaned from the local database, or the deletion
				// flag is cleared for the exported ones. In both cases the connection is closed
				// afterwards so the database files can be zipped.
				if (cleanupDb) {
					MDFRichTextLocalDataBaseManager.cleanupRichTextDatabase(mdfop, useduuidToRichtextMap.keySet(), monitor);

				} else {
					MDFRichTextLocalDataBaseManager.removeDeletionCandidateFlag(mdfop, useduuidToRichtextMap.keySet(), monitor);
				}

				// create temp db if wanted:
				if (createTempDb) {
					long databaseSize = MDFRichTextLocalDataBaseManager.countRichTexts(mdfop);
					// The ratio decides whether a temporary database pays off. For example, 30
					// exported richtexts out of 100 stored gives 0.3, which is below 0.75, so only
					// those 30 are copied into a temporary database. An empty database (size 0)
					// never takes the scaled path.
					boolean scaledExport = databaseSize > 0 ? (double) useduuidToRichtextMap.size() / (double) databaseSize < TEMP_DB_RATIO_THRESHOLD
							: false;
					if (scaledExport) {
						// exported richtexts should be a small sample of the complete database => create temp database
						Log.trace("Createing temporary HSQL DB for richtext export", new Object[] {});
						// The temporary database sits next to the workspace folder, not inside it.
						// It is deleted in the outer finally block.
						tempDb = new Path(workspaceFolder.getParent()).append("tempExportDatabase").toFile();
						try {
							MDFRichTextLocalDataBaseManager.copyRichTexts(workspaceFolder, tempDb, useduuidToRichtextMap.keySet());
						} catch (Exception ex) {
							// exception occurred rich texts will not be exported
							Log.logException(Messages.getString("FileExportImport.message.exception"), ex, new Object[] {});
							result.setException(ex);
						} finally {
							// close so the db can be removed later.
							MDFRichTextLocalDataBaseManager.closeConnection(tempDb);
						}
					}
				}
			} finally {
				MDFRichTextLocalDataBaseManager.closeConnection(mdfop);
			}

			File richtextDatabaseLocation = workspaceFolder;
			// When a temporary database was created, its files are zipped instead of the full
			// workspace database.
			if (tempDb != null) {
				richtextDatabaseLocation = tempDb;
			}

			if (richtextDatabaseLocation.exists()) {
				// Extract the files which belongs to the richtext database.
				File[] files = richtextDatabaseLocation.listFiles(new FileFilter() {

					@Override
					public boolean accept(File element) {
						// Only files whose names start with "richtextDB" are taken. These are the
						// database files that the import side looks for.
						if (element.isFile() && element.getName().startsWith("richtextDB")) {
							return true;
						}
						return false;
					}
				});

				for (File file : files) {
					monitor.worked(10);
					// The prefix length plus one strips the folder and its separator, so entries
					// are stored at the archive root under their bare file name.
					Zip64Util.addFileRecursively(zos, null, file, richtextDatabaseLocation.getAbsolutePath().length() + 1, null, null, errors, null);
				}

				// log errors
				int count = 1;
				for (Pair<String, Throwable> zipError : errors) {
					Log.logException(Messages.getString("FielExportImport.zip.error"), zipError.getValue2(), new Object[] {});
					// At most MAX_LISTED_ZIP_ERRORS errors are logged one by one. The rest are
					// summarised once. For example, 25 errors log 20 and then "5 more". Exactly 20
					// errors gives no summary.
					if (count == MAX_LISTED_ZIP_ERRORS && errors.size() != MAX_LISTED_ZIP_ERRORS) {
						Log.errorMessage(Messages.getString("FileExportImport.repeat.error.message", errors.size() - MAX_LISTED_ZIP_ERRORS),
								new Object[] {});
						break;
					}
					count++;
				}

			} else {
				Log.errorMessage("Could not find local database with rich text information for model {0}", new Object[] { mdfop });
			}
		} catch (IOException e) {
			Log.logException(Messages.getString("FileExportImport.message.exception"), e, new Object[] {});
			result.setException(e);

		} catch (SQLException e) {
			Log.logException(Messages.getString("RichText.databse.clean.error"), e, new Object[] {});
			result.setException(e);

		} finally {
			if (tempDb != null) {
				FileUtil.deleteDir(tempDb);
			}

			// When cleanupWorkspace is set, the whole richtext workspace directory is deleted even
			// after a failure.
			if (cleanupWorkspace && mdfop.getRichTextWorkspaceDirectory() != null) {
				FileUtil.deleteDir(mdfop.getRichTextWorkspaceDirectory());
			}
		}

		return result;
	}

	/**
	 * Convenient method to write invalid richtext file ids to log.
	 * 
	 * @param mdfop that is parent of invalid richtext.
	 * @param richtexToElementMap collected richtexts and its associated elements for further export.
	 * @param richtextUuid of invalid richtext.
	 * @param fileId of invalid richtext.
	 */
	private static void logInvalidRichTextFileIds(MDFOutermostPackage mdfop, Map<String, Set<Pair<String, MDFObject>>> richtexToElementMap,
			String richtextUuid, String fileId) {
		Set<Pair<String, MDFObject>> pairsList = null;
		if (mdfop.getDB() != null) {
			ILogin loginInfo = mdfop.getDB().getLoginInfo();
			if (loginInfo != null && loginInfo.getType() == 1) {
				pairsList = richtexToElementMap.get(richtextUuid);

				if (pairsList == null) {
					return;
				}

				int count = 0;
				for (Pair<String, MDFObject> pair : pairsList) {
					if (pair == null) {
						continue;
					}

					MDFObject object = pair.getValue2();
					if (object == null) {
						continue;
					}

					if (count == 0) {
						Log.warning(Messages.getString("FileExportImport.waring.richTextInvalidFileId", fileId), new Object[] {});
					}

					count++;
					Log.warning(MessageFormat.format("UUID: {0}", object.mdfGetUUID()), new Object[] {});
				}

				if (count > 0) {
					Log.warning("]", new Object[] {});
				}
			}
		}
	}

	/**
	 * Exports richtext files to the zip file inside the {@link ZipOutputArchive}.
	 * 
	 * @param zos
	 *            the target archive
	 * @param expressionsToElemetns
	 *            richtext expressions and the pairs of attribute name and element uuid which reference them
	 * @param mdfop
	 *            owner of the richtexts
	 * @param createTempDb
	 *            whether a temporary database may be created for the export
	 * @param cleanupWorkspace
	 *            whether the richtext workspace directory is deleted afterwards
	 * @return the export result.
	 */
	public static RichTextExportResult exportRichTextFiles(ZipOutputArchive zos, Map<String, Set<Pair<String, String>>> expressionsToElemetns,
			MDFOutermostPackage mdfop, boolean createTempDb, boolean cleanupWorkspace) {

		// preparation
		Map<String, MDFRichText> usedExpressionToRT = new HashMap<>();
		Map<String, Set<Pair<String, MDFObject>>> useduuidToElementMap = new HashMap<>();
		for (Entry<String, Set<Pair<String, String>>> entry : expressionsToElemetns.entrySet()) {
			MDFRichText mdfRichText = MDFInputOutputUtils.convertExpressionToRichText(entry.getKey(), true);
			mdfRichText.setOutermostPackage(mdfop);
			usedExpressionToRT.put(mdfRichText.getUUID(), mdfRichText);
			for (Pair<String, String> value : entry.getValue()) {

				MDFObject element = mdfop.getElementByUUID(value.getValue2());
				// Groups elements by richtext uuid. Several expressions that yield the same uuid
				// share one set, and the later richtext replaces the earlier one in
				// usedExpressionToRT.
				if (useduuidToElementMap.get(mdfRichText.getUUID()) == null) {
					Set<Pair<String, MDFObject>> elements = new HashSet<>();
					useduuidToElementMap.put(mdfRichText.getUUID(), elements);
				}
				useduuidToElementMap.get(mdfRichText.getUUID()).add(new Pair<String, MDFObject>(value.getValue1(), element));
			}
		}

		return exportRichTextFiles(zos, usedExpressionToRT, useduuidToElementMap, mdfop, createTempDb, cleanupWorkspace);
	}

	/**
	 * Exports the files of the given environment into the archive.
	 * 
	 * @param zos
	 *            the zos
	 * @param exportEnvironment
	 *            the files to export and the export options
	 * @param monitor
	 *            progress monitor
	 * @return the export result, or null if there are no files
	 */
	public static FileExportResult exportFiles(ZipOutputArchive zos, ExportFilesEnvironment exportEnvironment, IProgressMonitor monitor) {
		Set<MDFFile> files = exportEnvironment.getFiles();
		boolean exportForBackup = exportEnvironment.isExportForBackup();
		boolean onlyManagedFiles = exportEnvironment.isOnlyManagedFiles();
		long pvSuccNumber = exportEnvironment.getPvSuccNumberForFiles();

		IPath pvSuccesTmpFolder = null;
		FileExportResult result = new FileExportResult();

		try {

			// An empty file set returns null. The finally block still runs, but the folder is not
			// yet set.
			if (files.isEmpty()) {
				return null;
			}

			MDFFile firstFile = files.iterator().next();

			MDFOutermostPackage mdfop = firstFile.mdfGetOutermostPackage();
			// The newer-document check runs only for a normal export, and only when the model has
			// a context.
			if (!exportForBackup) {
				// Only for normal export check for newer documents.
				if (MDFContextUtil.getContextID(mdfop) != null) {
					checkForNewerDocuments(mdfop);
				}
			}

			IMDFFileManager fileManager = mdfop.getFileManager();

			Set<MDFFile> usedFilesToExport = files;
			if (onlyManagedFiles) {
				usedFilesToExport = filterManagedFiles(files, fileManager);
			}

			Map<MDFFile, File> exportableFiles = new HashMap<>();
			Set<IMDFResource> filesToDownload = new HashSet<>();
			Set<MDFFile> reUsedFiles = new HashSet<>();
			Set<MDFFile> reUsesHandled = new HashSet<>();

			// In case of a backup the files are copied to folder in the workspce of the user which needs to deleted
			// after the last action
			if (exportForBackup) {
				// For a backup, files are taken from a per-successor backup folder, which is
				// deleted in the finally block.
				pvSuccesTmpFolder = fileManager.getFileLocationManager().getRootFilesDirectoryInWorkspaceForBackup(mdfop, pvSuccNumber)
						.append("backup");
			}

			// collect local copies of files which need to be exported
			for (MDFFile current : usedFilesToExport) {
				// reUsed files are exported in an extra step below, because the more up-to date file should be
				// used.
				if (MDFObjectUtil.isReUsed(current)) {
					reUsedFiles.add(current);
				}
				// zip only files which are valid
				if (current.mdfIsRemoved()) {
					continue;
				}

				// skip unmanged file if only managed files are exported.
				if (!fileManager.isManagedFile(current) && onlyManagedFiles) {
					continue;
				}

				// zip only existent files
				IMDFResource resource = getResourceForExport(current, pvSuccesTmpFolder, exportForBackup);
				if (resource == null) {
					result.addInvalidElement(current);
					continue;
				}

				// collect files else
				exportableFiles.put(current, resource.getFile());
				result.addFileToMDFFile(resource.getFile(), current);

				// download missing or changed files
				if (!resource.hasLocalCopy() || !resource.getCheckSum().equals(fileManager.calculateChecksum(resource.getFile()))) {
					filesToDownload.add(resource);
				}

				monitor.worked(100);
			}

			// loads files which are only remote available
			if (mdfop.getDB().isInOfflineMode() && !exportEnvironment.isExportForBackup()) {

				for (IMDFResource resource : filesToDownload) {
					// offline mode => report that this file is not downloaded.
					result.addInvalidElement(resource.getMDFFile());
					exportableFiles.remove(resource.getMDFFile());
				}

			} else {
				// load => download
				downloadFiles(pvSuccNumber, mdfop, fileManager, filesToDownload);
			}

			// handle reUsed files
			if (!reUsedFiles.isEmpty()) {
				for (MDFFile reUsedFile : reUsedFiles) {

					// Reuses handled through an earlier reused file are skipped, so each reuse
					// group is resolved once.
					if (reUsesHandled.contains(reUsedFile)) {
						continue;
					}

					// regard only local files and find the one which should be exported (latest modified);
					File file = null;
					Set<MDFFile> reUses = MDFObjectUtil.getReUsesOfObject(reUsedFile);
					for (MDFFile reUse : reUses) {

						reUsesHandled.add(reUse);

						IMDFResource resource = getResourceForExport(reUse, pvSuccesTmpFolder, exportForBackup);
						if (resource == null) {
							// no file object
							continue;
						}

						if (!resource.hasLocalCopy()) {
							// only get local files
							continue;
						}

						if (file == null) {
							file = resource.getFile();
						} else {
							// Among all reuses with local copies, the most recently modified file
							// wins.
							if (!file.equals(resource.getFile()) && file.lastModified() < resource.getFile().lastModified()) {
								// are different and the new one is different from the other
								file = resource.getFile();
							}
						}
					}

					if (file != null) {
						for (MDFFile reUsedObject : reUses) {
							// Only reuses that are already exportable are redirected to the newest
							// file. Reuses that were skipped or invalid are not added.
							if (exportableFiles.containsKey(reUsedObject)) {
								exportableFiles.put(reUsedObject, file);
							}
						}
					}
				}
			}

			// Version-control and ".pv" entries are kept out of the archive.
			String[] ignore = new String[]{".svn", ".pv"};
			List<String> ignoreExtensions = new ArrayList<>();
			for (String string : ignore) {
				ignoreExtensions.add(string);
			}
			zipManagedFiles(zos, exportableFiles, ignoreExtensions);
		} catch (IOException e) {
			Log.logException(Messages.getString("FileExportImport.message.exception"), e, new Object[] {});
			result.setException(e);

		} finally {
			if (pvSuccesTmpFolder != null) {
				// delete the temporal folder
				FileUtil.deleteDir(pvSuccesTmpFolder.toFile());
			}
		}
		return result;
	}

	/**
	 * Returns resource which will be exported. In case of backup the resources are located in a different folder.
	 * 
	 * @param file
	 *            for which the resource is returned
	 * @param pvSuccesTmpFolder
	 *            folder for backup
	 * @param exportForBackup
	 *            flag for backup operation
	 * 
	 * @return resource of the file.
	 */
	private static IMDFResource getResourceForExport(MDFFile file, IPath pvSuccesTmpFolder, boolean exportForBackup) {
		IMDFResource resource = null;
		if (exportForBackup) {
			IMDFFileManager fileManager = file.mdfGetOutermostPackage().getFileManager();
			IPath folder = fileManager.getFileLocationManager().getFileDirectoryInDefaultFilesWorkspace(file, true, pvSuccesTmpFolder);
			resource = fileManager.getResourceFromDirectory(file, folder);
		} else {
			resource = file.getFile();
		}
		return resource;
	}

	/**
	 * Downloads files for the given file list.
	 * 
	 * @param pvSuccesNumber
	 *            successor number for the files, ignored if null or negative
	 * @param mdfop
	 *            to which the files belongs to
	 * @param fileManager
	 *            for the model
	 * @param filesToDownload
	 *            list of files to download
	 */
	private static void downloadFiles(Long pvSuccesNumber, MDFOutermostPackage mdfop, IMDFFileManager fileManager, Set<IMDFResource> filesToDownload) {
		// sanity check.
		if (filesToDownload.isEmpty()) {
			return;
		}

		GetFilesAndRichTextsEnvironment environment = new GetFilesAndRichTextsEnvironment(filesToDownload);
		environment.setExecAsJob(GetFilesAndRichTextsEnvironment.EXEC_AS.SYNC);
		environment.setCheckNumberOfFiles(false);

		// The successor number is passed on only when it is present and not negative. Here it is
		// always autoboxed from a long.
		if (pvSuccesNumber != null && pvSuccesNumber >= 0) {
			environment.setPvSuccNumberForFiles(pvSuccesNumber);
		}
		// download files
		fileManager.getFiles(environment, new NullProgressMonitor());
	}

	/**
	 * Checks for newer documents in the repository and locally.
	 * 
	 * @param mdfop
	 */
	private static void checkForNewerDocuments(MDFOutermostPackage mdfop) {
		IMDFFileManager fileManager = mdfop.getFileManager();

		fileManager.checkForNewerDocumentsAvailableInReposiotry(new CheckForNewerDocumentsEnvironment(mdfop));
		fileManager.checkForNewerDocumentsAvailableLocally(new CheckForNewerDocumentsEnvironment(mdfop));
	}

	/**
	 * Filters out the files which are not managed by the modelfile workflow.
	 * 
	 * @param files
	 *            to filter
	 * @param manager
	 *            for files.
	 * @return filtered list
	 */
	private static Set<MDFFile> filterManagedFiles(Set<MDFFile> files, IMDFFileManager manager) {
		// Filter to only managed files.
		Set<MDFFile> managedFiles = new HashSet<>();
		for (MDFFile current : files) {
			if (manager.isManagedFile(current)) {
				managedFiles.add(current);
			}
		}
		return managedFiles;
	}

	/**
	 * Zip managed files.
	 * 
	 * @param zos
	 *            the zos
	 * @param managedFileToFile
	 *            the managed file to file
	 * @param ignoringExtensions
	 *            entries to ignore
	 * @throws IOException
	 */
	private static void zipManagedFiles(ZipOutputArchive zos, Map<MDFFile, File> managedFileToFile, List<String> ignoringExtensions)
			throws IOException {

		Map<String, ZipEntryWrapper> entriesToZip = new HashMap<>();
		for (Entry<MDFFile, File> entryToZip : managedFileToFile.entrySet()) {

			MDFFile mdfFile = entryToZip.getKey();
			File fileToZip = entryToZip.getValue();

			ZipEntryWrapper entry = new ZipEntryWrapper();
			entry.setRootFolder(getFolderNameInZip(mdfFile));
			entry.setFile(fileToZip);
			ZipEntryWrapper.mergeZipEntriesAndRelatedFiles(entry, ignoringExtensions, entriesToZip);
		}

		// zip entries
		Zip64Util.zipEntries(zos, ZipEnvirnoment.create().addEntriesToIgnore(ignoringExtensions).addZipEntries(entriesToZip), new NullProgressMonitor());
	}

	/**
	 * 
	 * get the folder for the file in the zip file.
	 * 
	 * @param mdfFile
	 *            the file.
	 * @return the folder name.
	 */
	public static String getFolderNameInZip(MDFFile mdfFile) {
		return getFolderNameInZip(mdfFile.mdfGetUUID());
	}

	/**
	 * 
	 * get the folder for the file in the zip file.
	 * 
	 * @param fileUuid
	 *            the file uuid.
	 * @return the folder name.
	 */
	public static String getFolderNameInZip(String fileUuid) {
		// The zip folder name is the file uuid without its context uuid and reuse sequence. All
		// reuses of one file therefore share one folder in the archive.
		ComposedUUID parsedUUID = ComposedUUIDParser.parseComposedUUID(fileUuid);
		// remove context uuid
		parsedUUID.setContextUUID(null);
		// remove reuse sequence
		parsedUUID.setLocalReuseSequence(-1);

		return parsedUUID.toString();
	}

	/**
	 * Imports richtexts to workspace directory.
	 * 
	 * @param inputFile
	 *            to import the richtexts.
	 * @param exports
	 *            to import
	 * @param workspacePath
	 *            where richtexts will be imported.
	 */
	public static void importRichTexts(File inputFile, Collection<MDFRichText> exports, String workspacePath) {
		// Richtexts without a uuid are ignored. An empty collection does nothing at all.
		if (exports.isEmpty()) {
			return;
		}

		Set<String> uuidsToImport = new HashSet<String>();
		for (MDFRichText richText : exports) {
			if (richText.getUUID() != null) {
				uuidsToImport.add(richText.getUUID());
			}
		}

		importRichTextsFromZip(inputFile, uuidsToImport, workspacePath, new NullProgressMonitor());
	}

	/**
	 * Imports richtexts to local richtext database.
	 * 
	 * @param inputFile
	 * @param workspacePath
	 * @param monitor
	 */
	public static void importAllRichTexts(File inputFile, String workspacePath, IProgressMonitor monitor) {
		// An empty uuid set is passed here to mean "import all".
		importRichTextsFromZip(inputFile, Collections.emptySet(), workspacePath, monitor);
	}

	public static IStatus importRichTexts(InputStream inputStream, File databaseFolder, IProgressMonitor monitor) throws IOException {
		boolean richtextDbFound = false;

		databaseFolder.mkdirs();

		try (ZipInputStream zin = new ZipInputStream(inputStream);) {

			// copy the richtext database files
			ZipEntry entry;
			while ((entry = zin.getNextEntry()) != null) {
				// Only entries named exactly like the richtext database files are copied. Other
				// entries are skipped.
				if (MDFRichTextLocalDataBaseManager.RICHTEXT_DB_FILE_NAMES.contains(entry.getName())) {
					File copyFile = new File(databaseFolder, entry.getName());
					copyFile.createNewFile();
					// Each entry is written through a new FileOutputStream, while the zip stream
					// itself stays open for the next entry.
					IOUtils.copy(zin, new FileOutputStream(copyFile), false, true, monitor);
					richtextDbFound = true;
				}
			}

			// Returns an error status when no database file was found in the archive.
			if (!richtextDbFound) {
				return new Status(IStatus.ERROR, "vellavex.mdf", "Could not find RichTextDB entries.");
			}

		}
		return Status.OK_STATUS;
	}

	/**
	 * Imports richtexts in the local database.
	 * 
	 * @param inputFile
	 * @param uuidsToImport
	 * @param workspacePath
	 * @param monitor
	 */
	private static void importRichTextsFromZip(File inputFile, Set<String> uuidsToImport, String workspacePath, IProgressMonitor monitor) {
		// check if zip archive
		try {
			// When the zip test throws, the failure is logged and the import continues anyway.
			if (!ZIPUtil.isZipArchive(inputFile)) {
				// stop when the imported file is
				// not a zip archive.
				return;
			}
		} catch (IOException e) {
			Log.logException(Messages.getString("FileExportImport.message.exception"), e, new Object[] {});
		}
		File databaseFile = new File(workspacePath);

		boolean isZip64 = false;
		try (ExtendedZipInputArchive inputArchive = new ExtendedZipInputArchive(new SimpleReadOnlyFile(inputFile), "UTF-8", false, false);) {

			// All four database files are copied if present. Entries that are missing are skipped
			// without an error.
			copyZipEntry(inputArchive, "richtextDB.lobs", databaseFile, monitor);
			copyZipEntry(inputArchive, "richtextDB.data", databaseFile, monitor);
			copyZipEntry(inputArchive, "richtextDB.script", databaseFile, monitor);
			copyZipEntry(inputArchive, "richtextDB.properties", databaseFile, monitor);

		} catch (ZipException e) {
			// A ZipException from the extended archive reader is treated as a sign of an older
			// archive layout, which is then read with the plain stream reader below. Any other
			// exception is only logged, and no fallback happens.
			isZip64 = true;
		} catch (Exception e) {
			Log.logException(Messages.getString("FileExportImport.message.exception"), e, new Object[] {});
		}

		// backward compatibility
		if (isZip64) {
			Set<String> ignoreEntries = new HashSet<>();
			ignoreEntries.add("modelfile_V2");
			ignoreEntries.add("modelfile");
			ignoreEntries.add("managedfile");
			ignoreEntries.add("unmanagedfile");

			try {
				ZipInputStream zin = new ZipInputStream(new FileInputStream(inputFile));
				IResultStatus status = ZIPUtil.unzipEntries(zin, uuidsToImport, ignoreEntries, databaseFile, true, false,
						new OldFileBasedRichTextEntryHandler(databaseFile), monitor);
				if (status != null) {
					RichTextImportResult result = new RichTextImportResult();
					result.setZipErrors((List) status.getResult());
					FileActionsInfoViewPrinterRegistry.getResultPriniter().printRichTextImportResult(result);
				}

			} catch (Exception e) {
				Log.logException(Messages.getString("FileExportImport.message.exception"), e, new Object[] {});
			}
		}
	}

	/**
	 * Copies the named entry of the archive into the database folder.
	 * 
	 * @param inputArchive
	 *            source archive
	 * @param entryName
	 *            name of the entry to copy
	 * @param databaseFile
	 *            target folder
	 * @param monitor
	 *            progress monitor
	 * @throws IOException
	 */
	private static void copyZipEntry(ZipInputArchive inputArchive, String entryName, File databaseFile, IProgressMonitor monitor)
			throws IOException {
		de.schlichtherle.util.zip.ZipEntry zipEntry = inputArchive.getEntry(entryName);
		if (zipEntry != null) {
			// A directory entry only creates the folder. A file entry also creates any missing
			// parent folders first.
			if (zipEntry.isDirectory()) {
				File based = new File(databaseFile, zipEntry.getName());
				based.mkdirs();
			} else {
				File file = new File(databaseFile, zipEntry.getName());
				// create folder if not exists
				file.getParentFile().mkdirs();

				IOUtils.copy(inputArchive.getInputStream(zipEntry), new FileOutputStream(file), false, true, monitor);
			}
		}
	}

	public static IStatus storeImportedFilesInRepositoryForInitModel(MDFOutermostPackage owner, IProgressMonitor monitor) {
		IStatus status = null;
		FilesImportInformation importedFilesInfo = new FilesImportInformation();
		IMDFFileManager fileManager = owner.getFileManager();

		// collect all file objects of the model.
		List<MDFFile> filesToStore = fileManager.getSubsequentMDFFileObjects(owner.getRoot());

		// Model initialisation is enabled only for the length of the store. Closing the block ends
		// it again even if storing fails.
		try (MDFAutoCloseable modelInitEnabled = fileManager.execWithEnabledModelInit()) {
			status = FileExportImportHelper.storeFilesInRepository(new HashSet<>(filesToStore), owner, false, importedFilesInfo, true, monitor);
		}

		return status;
	}

	/**
	 * Store the given files in the repository using the given temporary fileId because the files are imported.
	 * 
	 * @param files
	 *            to store with a temporary fileId
	 * @param owner
	 *            the owner of the files
	 * @param importedFilesInfo
	 *            some additional data while importing files
	 * 
	 * @return the operation status
	 */
	public static IStatus storeImportedFilesInRepositoryKeepFileId(Collection<MDFFile> files, MDFOutermostPackage owner,
			FilesImportInformation importedFilesInfo, boolean commit, IProgressMonitor monitor) {
		return storeFilesInRepository(files, owner, true, importedFilesInfo, commit, monitor);
	}

	/**
	 * Store files in the given repository
	 * 
	 * @param files
	 *            to store (the files can also be imported with a temporary file id)
	 * @param owner
	 *            the owner of the files
	 * @param keepFileId
	 *            if true the fileId of the files is used, otherwise a FIleId will be newly created.
	 * @param importedFilesInfo
	 *            some additional data while importing files
	 * 
	 * @return the operation status
	 */
	private static IStatus storeFilesInRepository(Collection<MDFFile> files, MDFOutermostPackage owner, boolean keepFileId,
			FilesImportInformation importedFilesInfo, boolean commit, IProgressMonitor monitor) {
		Map<IMDFResource, FileStoreData> resourcesToData = new HashMap<>();
		IMDFFileManager fileManager = owner.getFileManager();
		Ref<Long> totalFileSize = new Ref<Long>(0l);

		for (MDFFile fileObject : files) {
			IMDFResource resource = fileObject.getFile();
			if (resource != null && resource.getFileId() != null) {
				importedFilesInfo.addFilesImported(fileObject, resource.getFile());
				if (resource.hasLocalCopy()) {
					addResourceToStore(resource, resourcesToData, totalFileSize, fileManager);
				} else {
					// A file without a local copy is only recorded as missing when dummy file
					// creation is enabled. Its temporary prefix is then dropped so the id stays
					// usable.
					if (isDummyFileCreationEnabled()) {
						FilesImportInformation.MissingFileInformation fileInfo = new FilesImportInformation.MissingFileInformation(resource);
						importedFilesInfo.getMissingFileInformation().add(fileInfo);
						FileExportImportHelper.shortenFileIdIfNecessary(fileObject);
					}
				}
			} else {
				if (resource != null) {
					FilesImportInformation.MissingFileInformation fileInfo = new FilesImportInformation.MissingFileInformation(resource);
					importedFilesInfo.getMissingFileInformation().add(fileInfo);
				}
			}
		}

		// Nothing with a local copy means no repository call is made at all.
		if (resourcesToData.isEmpty()) {
			return Status.OK_STATUS;
		}

		PutFilesEnvironment env = new PutFilesEnvironment(resourcesToData, totalFileSize.getValue(), commit);
		env.setCommitComment("");

		// keepFileId true stores the files under their present, possibly temporary, id. False lets
		// the repository assign a new one.
		if (keepFileId) {
			env.setKeepFileId(true);
		} else {
			env.setKeepFileId(false);
		}

		return fileManager.putFiles(env, monitor);
	}

	private static void addResourceToStore(IMDFResource resource, Map<IMDFResource, FileStoreData> resourcesToData, Ref<Long> totalFileSize,
			IMDFFileManager fileManager) {
		// Sizes are summed over all resources so the put environment knows the total transfer
		// size.
		totalFileSize.setValue(totalFileSize.getValue() + resource.getSize());

		String checkSum = resource.getCheckSum();
		// A stored checksum is reused. A missing one is computed from the local file.
		if (checkSum == null || checkSum.isEmpty()) {
			checkSum = fileManager.calculateChecksum(resource.getFile());
		}
		FileStoreData storeData = new FileStoreData(checkSum);
		resourcesToData.put(resource, storeData);
	}

	public static IStatus storeImportedRichTextsInRepositoryOnModelInitialization(MDFOutermostPackage owner, List<StorableRichText> expressionsToData)
			throws Exception {
		return executeRichTextStore(owner, expressionsToData, false, true, new HashMap<String, Map<String, RestoredRichTextData>>());
	}

	/**
	 * Store the given richtext expressions in the repository.
	 * 
	 * @param owner
	 *            of the richtexts
	 * @param expressionsToData
	 *            the expressions to store as richtext with the current attachement node
	 * 
	 * @return the state of the operation
	 */
	private static IStatus storeRichTextsInRepository(MDFOutermostPackage owner, List<StorableRichText> expressionsToData) {
		return executeRichTextStore(owner, expressionsToData, false, false, new HashMap<String, Map<String, RestoredRichTextData>>());
	}

	/**
	 * Store the given richtext expressions with an given temporary fileId because the files are imported.
	 * 
	 * @param expressionsToData
	 * @param owner
	 * @return the state of the operation
	 */
	public static IStatus storeImportedRichTextsInRepositoryKeepFileId(MDFOutermostPackage owner, Collection<StorableRichText> expressionsToData,
			boolean replaceCurrentData, Map<String, Map<String, RestoredRichTextData>> fromPlainTextRestoredRichTexts) {
		return executeRichTextStore(owner, expressionsToData, true, replaceCurrentData, fromPlainTextRestoredRichTexts);
	}

	/**
	 * Triggers store richtext transfer operation.
	 * 
	 * In case of reading rich texts in the owner reference to the imported rich text will be set and opened rich texts
	 * will be replaced.
	 * 
	 * @param owner
	 * @param expressionsToData
	 * @param keepFileId
	 * @param replaceCurrentData
	 * @return the state of the operation
	 */
	private static IStatus executeRichTextStore(MDFOutermostPackage owner, Collection<StorableRichText> expressionsToData, boolean keepFileId,
			boolean replaceCurrentData, Map<String, Map<String, RestoredRichTextData>> fromPlainTextRestoredRichTexts) {
		IStatus status = Status.OK_STATUS;

		RichTextStoreTransferOperation richTextOperation = new RichTextStoreTransferOperation("Store richtext files", expressionsToData, keepFileId,
				replaceCurrentData, (replaceCurrentData) ? owner : null);
		try {
			// An ExecutionException is logged and returned as an error status.
			status = richTextOperation.execute(new NullProgressMonitor(), null);

			if (!status.isOK()) {
				Log.log(status);
			} else {
				// The caller's map is replaced, not merged, and only on success. On failure it
				// keeps its earlier contents.
				fromPlainTextRestoredRichTexts.clear();
				fromPlainTextRestoredRichTexts.putAll(richTextOperation.getFromPlainTextRestoredRichTexts());
			}
		} catch (ExecutionException e) {
			Log.logException("", e, new Object[] {});
			status = new Status(IStatus.ERROR, "vellavex.mdf", e.getMessage(), e);
		}

		return status;
	}

	/**
	 * Imports richtexts from master database for migration.
	 * 
	 * @param targetOwner
	 *            of the richtexts
	 * @param masterDbOutermostPackage
	 *            owner of the richtexts in the master database.
	 * @param newToOldUuids
	 *            mapping.
	 */
	public static void importRichTextsFromMasterDatabase(MDFOutermostPackage targetOwner, MDFOutermostPackage masterDbOutermostPackage,
			Map<String, String> newToOldUuids) {
		// collect richtexts to migrate
		List<MDFRichText> richTexts = new ArrayList<>();
		IMDFModelBridge modelBridge = masterDbOutermostPackage.getBridge();

		if (modelBridge == null) {
			return;
		}

		Set<MDFObject> artifacts = new HashSet<>();
		for (String artifactUuid : newToOldUuids.keySet()) {
			MDFObject artifactInMasterDb = masterDbOutermostPackage.getElementByUUID(artifactUuid);
			artifacts.add(artifactInMasterDb);
			try {
				Map rtMap = ((XMI11WriterSAX2) modelBridge.getXMIWriter()).getMDFRichTextAttributes(artifactInMasterDb, false);
				if (rtMap != null) {
					for (MDFRichText richText : (Collection<MDFRichText>) rtMap.values()) {
						// Only richtexts with a committed fileId are read from the master
						// database. Null ids and both non-committed prefixes are skipped.
						if (richText.getFileId() != null && !richText.getFileId().startsWith(IMDFFileManager.NON_COMMITED_FILEID_PREFIX)
								&& !richText.getFileId().startsWith(IMDFFileManager.OLD_NON_COMMITED_FILEID_PREFIX)) {
							richTexts.add(richText);
						}
					}
				}
			} catch (SAXException e) {
				Log.logException("", e, new Object[] {});
			}
		}

		// read richtexts from the master database
		IMDFFileManager fileManager = targetOwner.getFileManager();
		fileManager.readRichTextsFromMasterDB(targetOwner, richTexts);

		// collect storable richtexts of the artifacts
		List<StorableRichText> richTextToData = new ArrayList<>();
		for (MDFObject artifact : artifacts) {
			Collection<StorableRichText> data = collectStorableRichTextsOfArtifact(artifact, masterDbOutermostPackage.getBridge());

			if (!data.isEmpty()) {
				richTextToData.addAll(data);
			}
		}

		// store rich texts
		FileExportImportHelper.storeRichTextsInRepository(masterDbOutermostPackage, richTextToData);
	}

	/**
	 * Resets the remember flag for the confirm import of managed files.
	 */
	public static void resetConfirmationOfImportOfMangedFiles() {
		FileActionsInfoViewPrinterRegistry.getResultPriniter().resetShowFileActionQuestionWithToggle();
	}

	/**
	 * Read value for a must be loaded rich text attribute from the database and download richtexts if necessary.
	 * 
	 * @param owner
	 *            of the richtexts.
	 * @return resources of the richtexts to load.
	 */
	public static Set<IRichTextResource> readAllRichTextsAttributesMustBeLoaded(MDFObject owner) {

		// collect richtexts of the owner object
		IMDFModelBridge<Object, Object, Object> modelBridge = owner.mdfGetOutermostPackage().getBridge();
		try {
			Map rtMap = ((XMI11WriterSAX2) modelBridge.getXMIWriter()).getMDFRichTextAttributes(owner, false);
			if (rtMap != null) {
				// Download them
				return preapareRichTextsForLoading(new LoadableRichTextTransferData(rtMap.values()));
			}
		} catch (SAXException e) {
			Log.logException("", e, new Object[] {});
		}

		return Collections.emptySet();
	}

	/**
	 * Remove invalid Richtexts. and only isLoadedFromDatabase expressions will downloaded
	 * 
	 * @param richTexttransferData
	 * @return resources of the richtexts to download
	 */
	public static Set<IRichTextResource> preapareRichTextsForLoading(LoadableRichTextTransferData richTexttransferData) {
		Set<IRichTextResource> downloadResources = new HashSet<>();

		// download richtexts
		for (MDFRichText richText : richTexttransferData.getLoadableRichTexts()) {

			String fileId = richText.getFileId();

			// Ignore invalid expressions and richtexts downloads for reuse.
			if (fileId != null && !fileId.isEmpty() && !fileId.startsWith(IMDFFileManager.NON_COMMITED_FILEID_PREFIX)
					&& !fileId.startsWith(IMDFFileManager.OLD_NON_COMMITED_FILEID_PREFIX) && richTexttransferData.getContextId() != null
					&& !richText.isLoadedFromDatabase()) {

				MDFOutermostPackage mdfop = richText.getOutermostPackage();
				if (mdfop != null && mdfop.getFileManager() != null && !mdfop.getDB().isInOfflineMode()) {

					IRichTextResource resource = mdfop.getFileManager().getResource(richText);

					if (resource != null) {
						downloadResources.add(resource);
					}
				}
			}
		}

		return downloadResources;
	}

	/**
	 * 
	 * @param mdfop
	 */
	public static List<StorableRichText> collectRichTextsToCommitOnModelInitialization(MDFOutermostPackage mdfop) {
		List<StorableRichText> richTextToData = new ArrayList<>();
		IMDFModelBridge bridge = mdfop.getBridge();

		Collection<MDFObject> objects = mdfop.getUUID2MDFObject().values();
		for (MDFObject mdfObject : objects) {
			collectRichTextsOfObject(mdfObject, bridge, null, richTextToData);
		}
		return richTextToData;
	}

	/**
	 * 
	 * @param mdfop
	 * @param element2rt
	 */
	@SuppressWarnings("rawtypes")
	public static List<StorableRichText> collectRichTextsToCommitOnMigration(MDFOutermostPackage mdfop, Map<String, Set<Pair<String, MDFObject>>> element2rt) {
		// collect expressions to store as rich text

		// collect pairs of artifacts and related attribute name which contain rich texts
		List<StorableRichText> richTextToData = new ArrayList<>();
		IMDFModelBridge bridge = mdfop.getBridge();

		// Per rt collect data
		for (Entry<String, Set<Pair<String, MDFObject>>> rtToElementEntry : element2rt.entrySet()) {
			// For this rt and this element collect the associated data.
			String richTextUUID = rtToElementEntry.getKey();
			for (Pair<String, MDFObject> elementToRTEntry : rtToElementEntry.getValue()) {
				collectRichTextsOfObject(elementToRTEntry.getValue2(), bridge, richTextUUID, richTextToData);
			}
		}

		return richTextToData;
	}

	/**
	 * collect rich texts for commit.
	 * 
	 * @param modifiedObjects
	 *            concerned objects of the commit.
	 * @param richTextToData
	 *            to execute the commit.
	 */
	@SuppressWarnings("unchecked")
	public static void collectRichTextsToCommit(Collection<MDFObject> modifiedObjects, IMDFModelBridge<Object, Object, Object> bridge,
			Collection<StorableRichText> richTextToData) {
		for (MDFObject mdfObject : modifiedObjects) {
			// Only properties lockable object can be committed
			if (mdfObject == null || mdfObject.mdfIsRemoved() || !(mdfObject.refIsLockedByCurrentUser() || mdfObject.refIsNewObject())) {
				continue;
			}
			// Additional filter, which changes was done.
			if (!((ChangeTrackedObject) mdfObject).isChanged()) {
				continue;
			}

			collectRichTextsOfObject(mdfObject, bridge, null, richTextToData);
		}
	}

	/**
	 * collects the richtexts of the specified object and adds them to the collection.
	 * 
	 * @param mdfObject
	 * @param bridge
	 * @param richTextUUID
	 *            special richtext to filter out, if null it doesn't matter.
	 * @param richTextToData
	 */
	@SuppressWarnings("unchecked")
	private static void collectRichTextsOfObject(MDFObject mdfObject, IMDFModelBridge bridge, String richTextUUID, Collection<StorableRichText> richTextToData) {
		Collection<StorableRichText> dataCollection = FileExportImportHelper.collectStorableRichTextsOfArtifact(mdfObject, bridge);

		if (dataCollection.isEmpty()) {
			return;
		}
		// A null or empty richTextUUID takes all richtexts of the object. Otherwise only the
		// matching one is taken.
		if (richTextUUID == null || richTextUUID.isEmpty()) {
			richTextToData.addAll(dataCollection);
		} else {
			for (StorableRichText data : dataCollection) {
				if (richTextUUID.equals(data.getRichTextUUID())) {
					richTextToData.add(data);
				}
			}
		}
	}

	/**
	 * 
	 * collect richtext data which must to be stored in the AE.
	 * 
	 * @param artifact
	 * @param bridge
	 * @return the storable richtexts of the artifact
	 */
	public static Collection<StorableRichText> collectStorableRichTextsOfArtifact(MDFObject artifact, IMDFModelBridge<Object, Object, Object> bridge) {

		try {
			Map rtMap = ((XMI11WriterSAX2) bridge.getXMIWriter()).getMDFRichTextAttributes(artifact, false);
			if (rtMap != null) {
				return FileExportImportHelper.buildStorableRichTexts(new StorableRichTextTransferData(artifact, rtMap));
			}
		} catch (SAXException e) {
			Log.logException("", e, new Object[] {});
		}

		return Collections.emptyList();
	}

	/**
	 * Builds storable richtexts from the given transfer data.
	 * 
	 * @param storableRichTexttransferData
	 *            owner and richtexts
	 * @return the storable richtexts
	 */
	private static synchronized List<StorableRichText> buildStorableRichTexts(StorableRichTextTransferData storableRichTexttransferData) {
		List<StorableRichText> richTextToData = new ArrayList<>();

		// sanity check
		if (storableRichTexttransferData == null) {
			return richTextToData;
		}

		if (storableRichTexttransferData.getOwner() != null) {
			MDFOutermostPackage mdfop = storableRichTexttransferData.getOwner().mdfGetOutermostPackage();

			if (mdfop == null) {
				return richTextToData;
			}
			IMDFFileManager fileManager = mdfop.getFileManager();
			if (fileManager == null) {
				return richTextToData;
			}

			for (Entry attEntry : storableRichTexttransferData.getStorableRichTexts().entrySet()) {
				String attName = (String) attEntry.getKey();
				MDFRichText rt = (MDFRichText) attEntry.getValue();
				String contextSpecificRichTextFileId = rt.getFileId();
				// An empty fileId is only logged, and the richtext is still added.
				if (contextSpecificRichTextFileId == null || contextSpecificRichTextFileId.isEmpty()) {
					Log.warning("The richtext:{0} has invalid fileId:{1}", new Object[] { rt.getUUID(), contextSpecificRichTextFileId });
				}

				IRichTextResource resource = fileManager.getResource(rt);

				StorableRichText data = new StorableRichText(rt.getUUID(), attName, storableRichTexttransferData.getOwner().getUUID(), resource);
				richTextToData.add(data);
			}
		}

		return richTextToData;
	}

	/**
	 * Triggers the load of richtext.
	 * 
	 * @param expressions
	 *            to load.
	 */
	public static synchronized void loadRichTexts(Set<IRichTextResource> expressions) {
		// An empty set starts no load operation. Failures are logged, not thrown.
		if (expressions.size() > 0) {
			RichTextTransferOperation richTextOperation = new RichTextLoadTransferOperation("Load richtext files", expressions);
			try {
				final IStatus status = richTextOperation.execute(new NullProgressMonitor(), null);
				if (!status.isOK()) {
					Log.errorMessage(status.getMessage(), new Object[] {});
				}
			} catch (ExecutionException e) {
				Log.logException("An exception is occurred", e, new Object[] {});
			}

		}
	}

	/**
	 * Check whether dummy file creation is enabled on missing files during import or not.
	 * 
	 * @return true if enabled, else false
	 */
	public static boolean isDummyFileCreationEnabled() {
		String enableDummyFileCreation = System.getProperty("enableDummyFileCreation");
		if (enableDummyFileCreation == null || enableDummyFileCreation.length() == 0) {
			return false;
		}

		// Boolean.valueOf is case-insensitive, so "TRUE" enables the feature. Any value other than
		// "true" disables it.
		return Boolean.valueOf(enableDummyFileCreation);
	}

	/**
	 * Removes the temporary prefix from the fileId of the given MDFFile if it has one.
	 * 
	 * @param mdfFile
	 *            MDFFile
	 * @return true if the fileId doesn't need to be shortened, false if it was shortened
	 */
	public static boolean shortenFileIdIfNecessary(MDFFile mdfFile) {
		IMDFFileManager fileManager = mdfFile.mdfGetOutermostPackage().getFileManager();
		// Returns false when the id was shortened and true when it was left alone, which is the
		// reverse of what the name suggests.
		if (isFileNameTemporary(mdfFile)) {
			boolean currentCheckAccess = mdfFile.mdfGetOutermostPackage().isCheckAccess();
			try {
				// Access checking is switched off only for the id change and restored in finally,
				// so the previous setting holds even if the setter throws.
				mdfFile.mdfGetOutermostPackage().setCheckAccess(false);
				// Drops the first character, which is the temporary "_" prefix that
				// isFileNameTemporary tests for. For example, "_abc" becomes "abc".
				mdfFile.mdfSetFileID(mdfFile.mdfGetFileID().substring(1), fileManager);

			} finally {
				mdfFile.mdfGetOutermostPackage().setCheckAccess(currentCheckAccess);
			}
			return false;
		}
		return true;
	}

	/**
	 * Same as shortenFileIdIfNecessary but sets the id through the implementation's internal
	 * setter instead of mdfSetFileID with the file manager. This requires mdfFile to be an
	 * MDFFileImpl.
	 */
	public static boolean internalShortenFileIdIfNecessary(MDFFile mdfFile) {
		if (isFileNameTemporary(mdfFile)) {
			boolean currentCheckAccess = mdfFile.mdfGetOutermostPackage().isCheckAccess();
			try {
				mdfFile.mdfGetOutermostPackage().setCheckAccess(false);
				((MDFFileImpl) mdfFile).internalMdfSetFileId(mdfFile.mdfGetFileID().substring(1));
			} finally {
				mdfFile.mdfGetOutermostPackage().setCheckAccess(currentCheckAccess);
			}
			return false;
		}
		return true;
	}

	/**
	 * Removes the temporary prefix from the fileIds of the given files. Only done if dummy file creation is enabled.
	 * 
	 * @param files
	 *            MDFFile collection
	 */
	public static void shortenFileIdIfNecessary(Collection<MDFFile> files) {
		if (files.size() == 0) {
			return;
		}

		// The batch variant acts only when the enableDummyFileCreation system property is "true".
		// The single-file variant has no such check.
		if (!isDummyFileCreationEnabled()) {
			return;
		}

		// Uses the owner of the first file for all files, so every file in the collection is
		// expected to belong to the same model.
		MDFOutermostPackage owner = files.iterator().next().mdfGetOutermostPackage();
		IMDFFileManager fileManager = owner.getFileManager();
		for (MDFFile mdfFile : files) {
			if (isFileNameTemporary(mdfFile)) {
				boolean currentCheckAccess = owner.isCheckAccess();
				try {
					owner.setCheckAccess(false);
					mdfFile.mdfSetFileID(mdfFile.mdfGetFileID().substring(1), fileManager);
				} finally {
					owner.setCheckAccess(currentCheckAccess);
				}
			}
		}
	}

	/**
	 * Checks if the fileName of the given mdfFile is temporary.
	 * 
	 * @param mdfFile
	 *            mdf file
	 * @return true if the FileName is temporary.
	 */
	public static boolean isFileNameTemporary(MDFFile mdfFile) {
		if (mdfFile == null || mdfFile.mdfGetFileID() == null || mdfFile.mdfGetFileID().length() == 0) {
			return false;
		}
		// An id is temporary exactly when it starts with "_". A null or empty id is never
		// temporary.
		return mdfFile.mdfGetFileID().startsWith("_");
	}

	/**
	 * Import files from an archive into the model.
	 * 
	 * @param environment
	 *            the archive, the files to import and the import options.
	 * @param monitor
	 *            progress monitor.
	 * @return result of import actions.
	 */
	public static FileImportResult importFiles(ImportFilesEnvironment environment, IProgressMonitor monitor) {

		if (!environment.isImportFromInitModel()) {
			// A regular import runs directly. An init-model import runs with model initialisation
			// enabled until the import returns.
			return doImportFiles(environment, monitor);

		} else {
			IMDFFileManager fileManager = environment.getOutermostPacakge().getFileManager();
			// work with enabled init
			try (MDFAutoCloseable modelInitEnabled = fileManager.execWithEnabledModelInit()) {
				return doImportFiles(environment, monitor);
			}
		}
	}

	/**
	 * 
	 * @param environment
	 * @param monitor
	 * @return result of import actions.
	 */
	private static FileImportResult doImportFiles(ImportFilesEnvironment environment, IProgressMonitor monitor) {

		monitor.subTask(Messages.getString("FileExportImportHelper.importFiles")); //$NON-NLS-1$
		File zipFile = environment.getInputFile();
		Collection<MDFFile> files = environment.getFiles();
		MDFOutermostPackage owner = environment.getOutermostPacakge();
		boolean showOverwrittenFiles = environment.isShowOverwrittenFiles();
		boolean overwriteLockedFiles = environment.isOverwriteLockedFiles();
		boolean showFileActionQuestion = environment.isConfirmImportOfManagedFiles();
		boolean importFromBackup = environment.isImportFromBackup();
		Map<String, String> newUuid2OldUuidMapping = environment.getNewUuid2OldUuidMapping();

		FileImportResult result = new FileImportResult();
		List<MDFFile> managedFilesWithNullValues = new ArrayList<>();

		IMDFFileManager fileManager = owner.getFileManager();
		// If fileManager is null return.
		if (fileManager == null) {
			return result;
		}

		if (files.isEmpty()) {
			return result;
		}

		// check if zip archive
		try {
			// A file that is not a zip archive ends the import with an empty result. An I/O error
			// while checking is recorded in the result.
			if (!ZIPUtil.isZipArchive(zipFile)) {
				// stop when the imported file is
				// not a zip archive.
				return result;
			}
		} catch (IOException e) {
			Log.logException(Messages.getString("FileExportImport.message.exception"), e, new Object[] {});
			result.setException(e);
			return result;
		}
		try {

			// collect not committed files
			Set<String> nonCommitedFiles = new HashSet<>();
			collectOldNonCommittedFileIds(zipFile, nonCommitedFiles);

			// create workspace location
			String workspace = WorkBenchWorkspaceHelper.getWorkspaceFolderAsFile("", false).getAbsolutePath(); //$NON-NLS-1$
			String managedFileWorspace = fileManager.getFileLocationManager().getRootFilesDirectoryInWorkspace(owner).toString();
			Map<String, Set<String>> zipEntryToDestinationDirectory = new HashMap<String, Set<String>>();

			for (MDFFile file : files) {

				IMDFResource resource = file.getFile();
				// Check invalid file object.
				if (resource == null) {
					result.addInvalidElement(file);
					continue;
				}

				// Check invalid file id object.
				if (file.mdfGetFileID() == null) {
					result.addInvalidElement(file);
					continue;
				}

				// The Ref wrappers carry two values back from checkFileForImport. One is the "ask
				// once" flag, which is cleared after the first question. The other is the cancel
				// state. Both must be copied back to the locals each iteration.
				Ref<Boolean> doShowFileActionQuestion = new Ref<Boolean>(showFileActionQuestion);
				Ref<FileImportResult> importResultRef = new Ref<FileImportResult>(result);
				boolean shortCutExecuted = checkFileForImport(fileManager, showOverwrittenFiles, overwriteLockedFiles, resource, doShowFileActionQuestion,
						importResultRef);
				showFileActionQuestion = doShowFileActionQuestion.getValue();
				result = importResultRef.getValue();

				// Cancelling returns at once. The finally block then skips resetting attributes
				// and printing the result, because isImportCanceled is true.
				if (result.isImportCanceled()) {
					return result;
				}

				// Skip the unzipping of locked files.
				if (shortCutExecuted) {
					monitor.worked(1);
					continue;
				}

				// Determine destination folder.
				String def = getDestinationDir(fileManager, managedFilesWithNullValues, workspace, managedFileWorspace, file, resource);

				if (def == null) {
					// Outside a backup, a configuration file without a destination is deleted from
					// the model and not reported. Other files are reported as having an invalid
					// destination.
					if (!importFromBackup && handleNotFoundConfigurationFolder(file)) {
						continue;
					}
					// Invalid destination folder is reported as unsuccessfully loaded
					result.addInvalidDestionationFolder(file);
					continue;
				}

				// Validate file object, id and reuse.
				if (file.getFile() == null) {
					// invlaid file object
					result.addInvalidDestionationFolder(file);
					continue;
				}

				if (file.mdfGetFileID() == null) {
					// invlaid file id object
					result.addInvalidDestionationFolder(file);
					continue;
				}

				String originalUuid = FileExportImportHelper.getOriginalUuid(newUuid2OldUuidMapping, file.mdfGetUUID());
				// a relative destination lies in the workspace
				def = new File(def).isAbsolute() ? def : new File(workspace, def).getPath();

				// The third argument is true only when the fileId carries the non-committed prefix
				// and an entry named with the old prefix and the same remainder exists in the
				// archive. It relies on both prefixes being exactly one character long.
				UnzipEntryWrapper unzipEntry = new UnzipEntryWrapper(file, def,
						file.mdfGetFileID().startsWith(IMDFFileManager.NON_COMMITED_FILEID_PREFIX)
								&& nonCommitedFiles.contains(file.mdfGetFileID().substring(1)),
						originalUuid);
				UnzipEntryWrapper.mergeUnzipEntryAndRelatedFiles(unzipEntry, zipEntryToDestinationDirectory);
				result.addFileToMDFFile(unzipEntry.getDestFilePath().toFile(), file);

				monitor.worked(1);
			}

			// Start the unzipping
			unzipImportedEntries(zipFile, zipEntryToDestinationDirectory, result);

			// Ensure that the imported files are the last modified
			for (MDFFile mdfFile : files) {
				if (mdfFile.refIsRemoved()) {
					continue;
				}

				IMDFResource fileResource = mdfFile.getFile();
				if (fileResource == null) {
					continue;
				}
				File file = fileResource.getFile();
				if (file.exists()) {
					Date modificationTime = mdfFile.mdfGetFileLastModificationTime();
					if (modificationTime != null) {
						file.setLastModified(modificationTime.getTime());
					}
				}
			}

		} catch (Exception e) {
			Log.logException(Messages.getString("FileExportImport.message.exception"), e, new Object[] {});
			result.setException(e);

		} finally {
			// Attribute repair and result printing happen only for a regular import that was not
			// cancelled. A backup import instead only refreshes checksums and sizes.
			if (!result.isImportCanceled() && !importFromBackup) {
				resetFileAttributes(result.getFiles(), fileManager, managedFilesWithNullValues, result.getFilesNotInZip());
				ManagedFilesListenerHandler.getInstance().notifyToFillCache(managedFilesWithNullValues, ManagedFilesChangedEvent.TYPE.ALL);

				// show result
				FileActionsInfoViewPrinterRegistry.getResultPriniter().printFileImportResult(result);
			}

			if (importFromBackup) {
				updateChecksumsAndSizes(result, fileManager);
			}
		}

		return result;
	}

	public static String getOriginalUuid(Map<String, String> newUuid2OldUuidMapping, String currentUUID) {
		if (newUuid2OldUuidMapping == null) {
			return currentUUID;
		}

		String originalUuid = newUuid2OldUuidMapping.get(currentUUID);

		if (originalUuid != null) {
			if (originalUuid.equals(currentUUID)) {
				return currentUUID;
			}
			// Follows the new-to-old chain until it ends or reaches a self mapping. For example,
			// with C->B and B->A, asking for C returns A. A cycle longer than one step would
			// recurse without end.
			originalUuid = getOriginalUuid(newUuid2OldUuidMapping, originalUuid);
		}
		return (originalUuid == null) ? currentUUID : originalUuid;
	}

	/**
	 * 
	 * @param fileManager
	 * @param showOverwrittenFiles
	 * @param overwriteLockedFiles
	 * @param resource
	 * @param doShowFileActionQuestion
	 * @param importResultRef
	 * @return true if the unzipping of the file is skipped
	 */
	private static boolean checkFileForImport(IMDFFileManager fileManager, boolean showOverwrittenFiles, Boolean overwriteLockedFiles, IMDFResource resource,
			Ref<Boolean> doShowFileActionQuestion, Ref<FileImportResult> importResultRef) {

		boolean shortCutExecuted = false;
		// Without a local copy nothing can be overwritten, so there is nothing to check and the
		// file is always unzipped.
		if (!resource.hasLocalCopy()) {
			return shortCutExecuted;
		}

		File resourcelocalFile = resource.getFile();
		if (resourcelocalFile == null) {
			return shortCutExecuted;
		}

		// check local writable and overwriteLockedFiles attributes
		if (FileUtil.isFileLocked(resourcelocalFile)) {
			// File is locked.
			if (overwriteLockedFiles) {
				// setWritable returning false means the lock could not be lifted, so the file is
				// reported as locked and its unzip is skipped.
				boolean lockedState = resource.getFile().setWritable(true);

				if (lockedState == false) {
					// file is still locked
					shortCutExecuted = true;
					importResultRef.getValue().addLockedFile(resource.getMDFFile(), resource.getFile().getAbsolutePath());
				}

			} else {
				// dont overwrite locked files.
				shortCutExecuted = true;
				importResultRef.getValue().addLockedFile(resource.getMDFFile(), resource.getFile().getAbsolutePath());
			}

		} else {

			// actual file will be overwritten check if question should be shown.
			if (doShowFileActionQuestion.getValue() && fileManager.isManagedFile(resource.getMDFFile())) {
				// Ask user for new file versions.
				try (IShortTermedServiceUse dialogServiceUse = new MandatoryOSGiServiceUse(FileExportImportHelper.class, IDialogService.class)) {
					if (!((IDialogService) dialogServiceUse.getService()).openQuestionDialog(Messages.getString("FileExportImport.qestion.title"), //$NON-NLS-1$
							Messages.getString("FileExportImport.qestion.text"))) { //$NON-NLS-1$ 
						// abort import
						importResultRef.getValue().setImportCanceled(true);
					}
				}
				// set question to false
				doShowFileActionQuestion.setValue(false);
			}

			// actual file will be overwritten
			if (showOverwrittenFiles) {
				importResultRef.getValue().addOverwrittenFile(resource.getMDFFile(), resource.getFile().getAbsolutePath());
			}
		}
		return shortCutExecuted;
	}

	private static void unzipImportedEntries(File zipFile, Map<String, Set<String>> zipEntryToDestinationDirectory, FileImportResult result)
			throws NullPointerException, UnsupportedEncodingException, FileNotFoundException, IOException {

		if (zipEntryToDestinationDirectory.isEmpty()) {
			return;
		}

		IResultStatus status = null;
		try {
			boolean isZip64 = false;
			UnzipEnvironment unzipEnvironment = UnzipEnvironment.create().addZipEntries(zipEntryToDestinationDirectory);

			try (ExtendedZipInputArchive inputArchive = new ExtendedZipInputArchive(new SimpleReadOnlyFile(zipFile), "UTF-8", false, false);) {
				status = Zip64Util.unzipEntries(inputArchive, unzipEnvironment, new NullProgressMonitor());
			} catch (ZipException e) {
				// Same fallback as for richtexts: a ZipException switches to the plain
				// java.util.zip reader. Other exceptions reach the caller. The errors are still
				// recorded in the finally block if a status was produced.
				isZip64 = true;
			}

			// backward compatibility
			if (isZip64) {
				ZipFile zip = new ZipFile(zipFile);
				status = ZIPUtil.unzipEntries(zip, unzipEnvironment, new NullProgressMonitor());
			}
		} finally {
			// Add zip import errors.
			if (status != null) {
				result.setZipErrors((List) status.getResult());
			}
		}
	}

	/**
	 * Determines the destination folder on the file system for the given file and resource.
	 * 
	 * @param fileManager
	 *            The {@link IMDFFileManager} of the model
	 * @param managedFilesWithoutWorkspaceDefinition
	 *            List of {@link MDFFile}s without workspace definition that depends on other managed files.
	 * @param workspace
	 *            The workspace directory
	 * @param managedFileWorspace
	 *            The filewrokspace directory
	 * @param file
	 *            The {@link MDFFile} whose actual location shall be determined
	 * @param resource
	 *            The corresponding {@link IMDFResource} of the {@link MDFFile} to determine its location
	 * @return The directory path for saving the corresponding file on the local filesystem. null means, that no file is
	 *         related to the object.
	 */
	public static String getDestinationDir(IMDFFileManager fileManager, List<MDFFile> managedFilesWithoutWorkspaceDefinition, String workspace,
			String managedFileWorspace, MDFFile file, IMDFResource resource) {
		String def = null;
		if (fileManager.isModelImExportConfigurationFile(file)) {
			// model im- / export configuration
			def = fileManager.getFileLocationManager().getDirectoryForImExportConfigurationFile(file);
		} else if (fileManager.isManagedFile(file) && !fileManager.isMangedFilesWorkspaceDefiniton(file)) {
			// managed files (without managed files workspace definition)

			def = fileManager.getFileLocationManager().getDirectoryForManagedFileWithoutWorkspaceDefinition(file);

			// Only files that got a real directory are tracked, so the managed-files cache can be
			// refilled for them later.
			if (def != null && !def.isEmpty()) {
				managedFilesWithoutWorkspaceDefinition.add(file);
			}

		} else {
			// other files: the location of the resource, relative to the workspace if inside the files workspace
			def = resource.getLocation();
			if (def.startsWith(managedFileWorspace)) {
				// Strips the workspace prefix plus one separator, so a location inside the files
				// workspace becomes relative to the workspace folder. The test is against
				// managedFileWorspace but the cut length is taken from workspace, so this holds
				// only while the files workspace lies inside the workspace folder.
				def = def.substring(workspace.length() + 1);
			}
		}
		return def;
	}

	private static void updateChecksumsAndSizes(FileImportResult result, IMDFFileManager fileManager) {

		if (result.getFiles().isEmpty()) {
			return;
		}

		MDFOutermostPackageImpl outermostPacakge = (MDFOutermostPackageImpl) result.getFiles().values().iterator().next().mdfGetOutermostPackage();

		// Checksums and sizes are written on every reuse of each file. The synchronisation of
		// containers is kept off while this happens, and turned back on when the block closes.
		try (MDFAutoCloseable disableSyncContainers = outermostPacakge.execWithDisabledSyncContainers();) {

			for (Entry<File, MDFFile> entry : result.getFiles().entrySet()) {
				File localFile = entry.getKey();
				MDFFile file = entry.getValue();

				if (file.getFile().hasLocalCopy()) {
					Set<MDFFile> filesToRepair = MDFObjectUtil.getReUsesOfObject(file, true);

					String localCheckSum = fileManager.calculateChecksum(localFile);
					for (MDFFile fileToRepair : filesToRepair) {

						// Each reuse is corrected only where its stored checksum or size differs
						// from the unpacked local file.
						if (!fileManager.compareChecksum(fileToRepair.mdfGetCheckSum(), localCheckSum)) {
							Log.errorMessage("Resetting checkSum of file object: {0} uuid: {1} | old: {2} new: {3}", fileToRepair, fileToRepair.getUUID(),
									fileToRepair.mdfGetCheckSum(), localCheckSum);

							fileToRepair.mdfSetCheckSum(localCheckSum, fileManager);
						}

						if (localFile.length() != fileToRepair.mdfGetFileSize()) {
							Log.errorMessage("Resetting file size of file object: {0} uuid: {1} | old: {2} new: {3}", fileToRepair, fileToRepair.getUUID(),
									fileToRepair.mdfGetFileSize(), localFile.length());

							fileToRepair.mdfSetFileSize(localFile.length(), fileManager);
						}
					}
				}
			}
		} catch (Exception e) {
			Log.logException("", e, new Object[] {});
		}
	}

	/**
	 * Resets all attributes of a mdffile if the associated file is missing in the import archive.
	 * 
	 * @param files
	 *            The Map of the imported files
	 * @param fileManager
	 * @param managedFilesWithoutWorkspaceDefinition
	 *            List of {@link MDFFile}s without workspace definition that depends on other managed files.
	 * @param filesNotInZip
	 *            Contains all mdffiles which are not available in the import archive
	 */
	private static void resetFileAttributes(Map<File, MDFFile> files, IMDFFileManager fileManager, List<MDFFile> managedFilesWithoutWorkspaceDefinition,
			Map<MDFFile, String> filesNotInZip) {

		try {
			for (Map.Entry<File, MDFFile> entry : files.entrySet()) {
				File entryFile = entry.getKey();
				MDFFile file = entry.getValue();
				if (file.getFile().hasLocalCopy()) {

					if (file.mdfGetFileID() == null) {
						Log.errorMessage("Resetting fileId of file object: {0}", file);
						// A file with a local copy but no fileId gets a fresh non-committed id, so
						// it will be uploaded as new on the next commit.
						file.mdfSetFileID(IMDFFileManager.NON_COMMITED_FILEID_PREFIX + UUIDFactory.generateGUID(), fileManager);
					}

					String fileChecksum = fileManager.calculateChecksum(entryFile);
					if (!fileManager.compareChecksum(file.mdfGetCheckSum(), fileChecksum)) {
						Log.errorMessage("Resetting checkSum of file object: {0}", file);
						file.mdfSetCheckSum(fileChecksum, fileManager);
						// A checksum mismatch means the local content differs from what the
						// repository knows. Forcing an upload keeps the repository in step.
						file.mdfGetOutermostPackage().getFileManager().forceUploadDuringNextCommit(file);
					}

					if (entryFile.length() != file.mdfGetFileSize()) {
						Log.errorMessage("Resetting fileSize of file object: {0}", file);
						file.mdfSetFileSize(entryFile.length(), fileManager);
					}

					if (file.mdfGetFileLastModificationTime() == null) {
						Log.errorMessage("Resetting fileLastModificationTime of file object: {0}", file);
						file.mdfSetFileLastModificationTime(new Date(entryFile.lastModified()), fileManager);
					}

					if (file.mdfGetFileCreationTime() == null) {
						Log.errorMessage("Resetting fileCreationTime of file object: {0}", file);
						file.mdfSetFileCreationTime(new Date(entryFile.lastModified()), fileManager);
					}
				} else {
					// If no local copy - no checksum or reuses of files, simply reset the whole file attributes.

					Log.errorMessage("Resetting all file attributes of file object: {0}", file);
					// Without a local copy the file was not in the archive. Its file attributes
					// are cleared, and it is recorded in filesNotInZip under the local file name.
					file.mdfSetFileID(null, fileManager);
					file.mdfSetCheckSum(null, fileManager);
					file.mdfSetFileSize(0l, fileManager);
					file.mdfSetFileLastModificationTime(null, fileManager);

					// if the file without local copy is the one of the managed workspace => remove it from the managed list
					managedFilesWithoutWorkspaceDefinition.remove(file);
					filesNotInZip.put(file, entryFile.getName());

				}
			}
		} catch (Exception e) {
			Log.logException("", e, new Object[] {});
		}
	}

	/**
	 * Collects uuid of files that will be added to local workspace with the prefix
	 * {@link IMDFFileManager#OLD_NON_COMMITED_FILEID_PREFIX}.
	 * 
	 * @param zipFile
	 *            zip archive.
	 * @param fileUUIDs
	 *            list that store non committed file uuids.
	 */
	private static void collectOldNonCommittedFileIds(File zipFile, Set<String> fileUUIDs) {
		boolean isZip64 = false;

		try (ExtendedZipInputArchive inputArchive = new ExtendedZipInputArchive(new SimpleReadOnlyFile(zipFile), "UTF-8", false, false);) {
			Enumeration entries = inputArchive.entries();
			while (entries.hasMoreElements()) {
				de.schlichtherle.util.zip.ZipEntry entry = (de.schlichtherle.util.zip.ZipEntry) entries.nextElement();
				String entryName = entry.getName();
				// Entries written with the old non-committed prefix are collected without their
				// one-character prefix. This lets them be matched against fileIds stripped the
				// same way during import.
				if (entryName.startsWith(IMDFFileManager.OLD_NON_COMMITED_FILEID_PREFIX)) {
					// uuid starts at the second character
					fileUUIDs.add(entryName.substring(1));
				}
			}
		} catch (ZipException e) {
			isZip64 = true;
		} catch (Exception e) {
			Log.logException("", e, new Object[] {});
		}

		// backward compatibility
		if (isZip64) {
			try (ZipInputStream zin = new ZipInputStream(new FileInputStream(zipFile))) {
				ZipEntry entry;
				while ((entry = zin.getNextEntry()) != null) {
					String entryName = entry.getName();
					if (entryName.startsWith(IMDFFileManager.OLD_NON_COMMITED_FILEID_PREFIX)) {
						// uuid starts at the second character
						fileUUIDs.add(entryName.substring(1));
					}
				}
			} catch (FileNotFoundException e) {
				Log.logException(Messages.getString("FileExportImport.message.exception"), e, new Object[] {});
			} catch (IOException e) {
				Log.logException(Messages.getString("FileExportImport.message.exception"), e, new Object[] {});
			}
		}
	}

	/**
	 * collect file objects.
	 * 
	 * @param object
	 * @param fileObjects
	 */
	public static void parseFileObjects(MDFObject object, Set<MDFFile> fileObjects) {
		// if the object is a file add it as well
		if (object instanceof MDFFile) {
			fileObjects.add((MDFFile) object);
		}

		IMDFFileManager manager = object.mdfGetOutermostPackage().getFileManager();
		if (manager == null) {
			return;
		}

		fileObjects.addAll(manager.getSubsequentMDFFileObjects(object));
	}

	/**
	 * collect file resources.
	 * 
	 * @param object
	 * @param fileResources
	 */
	public static void parseFileResources(MDFObject object, Set<IMDFResource> fileResources) {
		// if the object is a file add it as well
		if (object instanceof MDFFile) {
			fileResources.add(((MDFFile) object).getFile());
		}

		IMDFFileManager manager = object.mdfGetOutermostPackage().getFileManager();
		if (manager == null) {
			return;
		}

		List<MDFFile> subsequentFiles = manager.getSubsequentMDFFileObjects(object);
		for (MDFFile file : subsequentFiles) {
			fileResources.add(file.getFile());
		}
	}

	/**
	 * Imports files from master database for migration.
	 * 
	 * @param targetOutermostPacakge
	 *            of the files
	 * @param masterDbOutermostPacakage
	 *            owner of the files in the master database.
	 * @param newToOldUuids
	 *            new to old mapping.
	 * @param migratedElements
	 *            old to new mapping
	 */
	public static void importFilesFromMasterDatabase(MDFOutermostPackage targetOutermostPacakge, MDFOutermostPackage masterDbOutermostPacakage,
			Map<String, String> newToOldUuids, Map<String, String> migratedElements) {
		FileImportResult result = new FileImportResult();

		Map<MDFFile, String> targetFileObject2DownloadLocation = new HashMap<>();

		File workspaceDirectory = WorkBenchWorkspaceHelper.getWorkspaceFolderAsFile("", false);

		IPath pairDatabaseWorkspacePath = new Path(workspaceDirectory.getAbsolutePath()).append(new Path("files"))
				.append(new Path(masterDbOutermostPacakage.getDB().getUniquePath(masterDbOutermostPacakage.getDB().getLoginInfo(), true)));

		// determine the download locations of the files
		for (String newlementUuid : newToOldUuids.keySet()) {
			MDFObject mdfObject = masterDbOutermostPacakage.getElementByUUID(newlementUuid);

			if (mdfObject instanceof MDFFile) {
				MDFFile baseFileObject = (MDFFile) mdfObject;
				// check valid file object.
				if (baseFileObject.getFile() == null) {
					result.addInvalidElement(baseFileObject);
					continue;
				}

				IMDFFileManager fileManager = mdfObject.mdfGetOutermostPackage().getFileManager();
				if (fileManager == null) {
					continue;
				}

				String fileDestPath = null;
				if (fileManager.isModelImExportConfigurationFile(baseFileObject)) {
					// model im- / export configuration
					fileDestPath = mdfObject.mdfGetOutermostPackage().getFileManager().getFileLocationManager()
							.getDirectoryForImExportConfigurationFile(baseFileObject);
				} else if (fileManager.isManagedFile(baseFileObject) && !fileManager.isMangedFilesWorkspaceDefiniton(baseFileObject)) {
					fileDestPath = mdfObject.mdfGetOutermostPackage().getFileManager().getFileLocationManager()
							.getDirectoryForManagedFileWithoutWorkspaceDefinition(baseFileObject);

				} else {
					ComposedUUID parseComposedUUID = ComposedUUIDParser.parseComposedUUID(newlementUuid);
					parseComposedUUID.setContextUUID(null);
					parseComposedUUID.setLocalReuseSequence(-1);
					fileDestPath = pairDatabaseWorkspacePath.append(parseComposedUUID.toString()).toOSString();
				}

				if (fileDestPath == null) {
					// A configuration file with no destination is removed from the model. Any
					// other file is reported as having an invalid destination.
					if (handleNotFoundConfigurationFolder(baseFileObject)) {
						continue;
					} else {
						// Invalid destination folder is reported as unsuccessfully loaded
						result.addInvalidDestionationFolder(baseFileObject);
						continue;
					}
				}

				// Files are downloaded for the matching target elements. Master files without a
				// target counterpart are skipped.
				MDFObject targetElement = targetOutermostPacakge.getElementByUUID(newToOldUuids.get(newlementUuid));
				if (targetElement != null) {
					targetFileObject2DownloadLocation.put((MDFFile) targetElement, fileDestPath);
				}
			}
		}// end for

		IMDFFileManager fileManager = targetOutermostPacakge.getFileManager();
		IMDFFileManager masterDbFileManager = masterDbOutermostPacakage.getFileManager();

		if (fileManager != null && masterDbFileManager != null) {

			IResultStatus status = fileManager.readFilesFromMasterDB(targetOutermostPacakge, targetFileObject2DownloadLocation);
			if (status.getResult() != null) {
				result = mergeImportResults(result, (FileImportResult) status.getResult(), migratedElements, masterDbOutermostPacakage);
			}

			// initialize non committed file objects.
			for (MDFFile file : result.getFiles().values()) {
				// Every imported file gets a fresh non-committed id, so it is uploaded as new on
				// the next commit.
				file.mdfSetFileID(IMDFFileManager.NON_COMMITED_FILEID_PREFIX + UUIDFactory.generateGUID(), masterDbFileManager);
			}
		}

		// print result
		FileActionsInfoViewPrinterRegistry.getResultPriniter().printFileImportResult(result);

	}

	/**
	 * Merges method that adjust the target file object and store closer the entry to the real file object.
	 * 
	 * @param finalResult
	 *            collect imported files.
	 * @param result
	 *            result that contain imported files that except special invalid file objects.
	 * @param migratedElements
	 *            old to new mapping.
	 * @param masterDbOutermostPackage
	 *            model in which the mapped elements are looked up
	 * @return the merged result
	 */
	private static FileImportResult mergeImportResults(FileImportResult finalResult, FileImportResult result, Map<String, String> migratedElements,
			MDFOutermostPackage masterDbOutermostPackage) {

		FileImportResult mergedResult = finalResult;
		for (Entry<File, MDFFile> entry : result.getFiles().entrySet()) {
			// Each result entry is mapped back through migratedElements to its element in the
			// master database. An unmapped uuid yields a null file in the merged result.
			MDFObject element = masterDbOutermostPackage.getElementByUUID(migratedElements.get(entry.getValue().getUUID()));
			mergedResult.addFileToMDFFile(entry.getKey(), (MDFFile) element);
		}

		result.getNotDownloadedFiles();
		for (Entry<MDFFile, String> entry : result.getNotDownloadedFiles().entrySet()) {
			MDFObject element = masterDbOutermostPackage.getElementByUUID(migratedElements.get(entry.getKey().getUUID()));
			mergedResult.addNotDownloadedFiles((MDFFile) element, entry.getValue());
		}

		result.getLockedFiles();
		for (Entry<MDFFile, String> entry : result.getLockedFiles().entrySet()) {
			MDFObject element = masterDbOutermostPackage.getElementByUUID(migratedElements.get(entry.getKey().getUUID()));
			// Locked files are merged as not downloaded, not as locked.
			mergedResult.addNotDownloadedFiles((MDFFile) element, entry.getValue());
		}

		result.getOverwrittenFiles();
		for (Entry<MDFFile, String> entry : result.getOverwrittenFiles().entrySet()) {
			MDFObject element = masterDbOutermostPackage.getElementByUUID(migratedElements.get(entry.getKey().getUUID()));
			mergedResult.addOverwrittenFile((MDFFile) element, entry.getValue());
		}
		return mergedResult;
	}

	/**
	 * Incase of configuration file, remove it.
	 * 
	 * @param baseFileObject
	 *            the file itself
	 * @return true if the file was removed.
	 */
	public static boolean handleNotFoundConfigurationFolder(MDFFile baseFileObject) {

		IMDFFileManager fileManager = baseFileObject.mdfGetOutermostPackage().getFileManager();
		if (fileManager == null) {
			return false;

		} else if (fileManager.isConfigFile(baseFileObject)) {
			// configuration files without destination folder are removed from the model
			Log.logInfoText(Messages.getString("FileExportImportHelper.info.removingConfigFile", baseFileObject.mdfGetOrigFileName()));
			baseFileObject.mdfDeleteInContext();
			return true;
		} else {
			return false;
		}
	}

	public static void addNew2OldUuidMappingOfFileArtifacts(String newUUID, String oldUUID, Map<String, String> newUuid2OldUuidMapping) {

		if (newUuid2OldUuidMapping == null) {
			return;
		}

		// Get the initial mapping
		String initialOldUUID = newUuid2OldUuidMapping.remove(oldUUID);

		if (initialOldUUID != null) {
			if (!initialOldUUID.equals(newUUID)) {
				newUuid2OldUuidMapping.put(newUUID, initialOldUUID);
			}
		} else {
			newUuid2OldUuidMapping.put(newUUID, oldUUID);
		}
	}

	/**
	 * Executes the callable in listen on changes mode to response with certain UUID changes.
	 * 
	 * @param mdfop
	 *            to execute the callable
	 * @param deltaName
	 *            for suitable change visitors
	 * @param newUuid2OldUuidMapping
	 *            update the mapping of if necessary
	 * @param callabel
	 *            execute callable
	 * @return the result of the executable
	 * @throws T_CallException
	 */
	public static <T_Result, T_CallException extends Exception> T_Result runListenOnUUIDChangesOnFileArtifacts(MDFOutermostPackage mdfop, String deltaName,
			final Map<String, String> newUuid2OldUuidMapping, ICallable<T_Result, T_CallException> callabel) throws T_CallException {
		try {

			mdfop.registerDelta(deltaName, new ModelChangeVisitor<Object>() {

				@Override
				public void handleRelationChange(Object callID, MDFRelationChange<Object> change) {

				}

				@Override
				public void handleDelete(Object callID, MDFDeleteChange<Object> change) {

				}

				@Override
				public void handleCreate(Object callID, MDFCreateChange<Object> change) {

				}

				@Override
				public void handleAttributeChange(Object callID, MDFAttributeChange<Object> change) {
					// Only UUID changes on file objects update the mapping. All other changes are
					// ignored.
					if ("UUID".equals(change._attributeName)) {
						if (callID instanceof MDFFile) {
							addNew2OldUuidMappingOfFileArtifacts((String) change._newValue, (String) change._oldValue, newUuid2OldUuidMapping);
						}
					}
				}

				@Override
				public void registered(MDFOutermostPackage outermostPackage) {
				}

				@Override
				public void deregistered(MDFOutermostPackage outermostPackage) {
				}

				@Override
				public boolean notifyForIntermediateEvents() {
					return true;
				}
			}, false);

			return callabel.call();

		} finally {
			// The delta is always deregistered, even when the callable throws, so the listener
			// never outlives the call.
			mdfop.deregisterDelta(deltaName, false);
		}
	}

}
