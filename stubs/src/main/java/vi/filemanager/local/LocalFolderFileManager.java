/*
 * Stand-in for the product's file manager, which keeps the attached files on its repository server
 * and in the master database; not the original code. Here the repository is a local folder: the
 * system property vi.filemanager.repository names it, else it is the folder "repository" in the
 * bundle's data area. A file lies there under its file id. The local copies lie in the workspace,
 * in files/<unique path of the model's data store>/<uuid of the file object>/<original file name>.
 */
package vi.filemanager.local;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.BundleContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;

import ru.jallezo.mdf.ext.MDFFile;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl.MDFAutoCloseable;
import ru.jallezo.mdf.impl.MDFRichText;
import vellavex.log.utility.WorkBenchWorkspaceHelper;
import vellavex.mdf.filesupport.AbstractFileManager;
import vellavex.mdf.filesupport.GetFilesAndRichTextsEnvironment;
import vellavex.mdf.filesupport.IFileLocationManager;
import vellavex.mdf.filesupport.IFileResource;
import vellavex.mdf.filesupport.IMDFFileManager;
import vellavex.mdf.filesupport.IMDFResource;
import vellavex.mdf.filesupport.MDFFileAttachParameter;
import vellavex.mdf.filesupport.MDFFileAttachParamter;
import vellavex.mdf.filesupport.MDFFileManagerRegistry;
import vellavex.mdf.filesupport.PutFilesEnvironment;
import vellavex.mdf.filesupport.PutRichTextsEnvironment;
import vellavex.mdf.filesupport.RenameFileEnvironment;
import vellavex.mdf.filesupport.RichTextData;
import vellavex.mdf.filesupport.importexport.FileExportImportHelper;
import vellavex.mdf.filesupport.importexport.FileImportResult;
import vellavex.mdf.filesupport.richtext.IRichTextResource;
import vellavex.mdf.filesupport.validator.FileActionValidationResult;
import vellavex.utilities.Pair;
import vellavex.utilities.status.IResultStatus;
import vellavex.utilities.status.ResultStatus;
import vellavex.uuid.UUIDFactory;

/**
 * The file manager registered under the id {@link MDFFileManagerRegistry#FILE_MANAGER}. Rich texts in
 * the repository are not kept by this stand-in.
 */
@Component(service = IMDFFileManager.class)
public class LocalFolderFileManager extends AbstractFileManager
{
	/** System property that names the folder serving as the repository. */
	public static final String REPOSITORY_PROPERTY = "vi.filemanager.repository";

	private static final String PLUGIN_ID = "vellavex.mdf";

	private File _repository;

	private final ThreadLocal<FileValidationLevel> _validationLevel = ThreadLocal.withInitial(() -> FileValidationLevel.ENABLED);

	private final IFileLocationManager _locations = new Locations();

	@Activate
	void activate(BundleContext context)
	{
		String folder = System.getProperty(REPOSITORY_PROPERTY);
		_repository = folder != null ? new File(folder) : context.getDataFile("repository");
		_repository.mkdirs();
	}

	@Override
	public String getId()
	{
		return MDFFileManagerRegistry.FILE_MANAGER;
	}

	@Override
	public IFileLocationManager getFileLocationManager()
	{
		return _locations;
	}

	/**
	 * @return the resource of the file object's local copy, or <code>null</code> while no file is
	 *         attached (no original file name)
	 */
	@Override
	public IFileResource getResource(MDFFile mdfFile)
	{
		MDFOutermostPackage owner = mdfFile.mdfGetOutermostPackage();
		return getResourceFromDirectory(mdfFile,
				_locations.getLocationByUUID(_locations.getRootFilesDirectoryInWorkspace(owner), mdfFile.mdfGetUUID(), owner));
	}

	@Override
	public IFileResource getResourceFromDirectory(MDFFile mdfFile, IPath dir)
	{
		return mdfFile.mdfGetOrigFileName() == null ? null : new Resource(mdfFile, dir.toFile());
	}

	/**
	 * The resource below the given files root; checksum, size and times of the file object are
	 * taken from its local copy, if there is one.
	 */
	@Override
	public IMDFResource getResourceAndUpdateAtributes(MDFFile mdfFile, IPath dir)
	{
		IFileResource resource = getResourceFromDirectory(mdfFile, _locations.getLocationByUUID(dir, mdfFile.mdfGetUUID(),
				mdfFile.mdfGetOutermostPackage()));
		if (resource != null && resource.hasLocalCopy())
		{
			updateAttributes(mdfFile, resource.getFile());
		}
		return resource;
	}

	/** A file lies in the repository under its file id. */
	@Override
	public IStatus putFiles(PutFilesEnvironment inEnv, IProgressMonitor monitor)
	{
		MultiStatus status = new MultiStatus(PLUGIN_ID, 0, "put files", null);
		inEnv.getToStore().forEach((resource, data) -> {
			String fileId = inEnv.isKeepFileId() ? resource.getFileId() : generateFileID();
			try
			{
				copy(resource.getFile(), new File(_repository, fileId));
				resource.getMDFFile().mdfSetFileID(fileId, this);
				resource.getMDFFile().mdfSetCheckSum(data.getCheckSum(), this);
			}
			catch (IOException e)
			{
				status.add(new Status(IStatus.ERROR, PLUGIN_ID, "could not put " + resource.getFile(), e));
			}
		});
		return status;
	}

	/**
	 * Copies the files of the resources from the repository into their local copies.
	 */
	@Override
	public IResultStatus<Pair<Set<Object>, Set<IMDFResource>>> getFiles(GetFilesAndRichTextsEnvironment inEnv, IProgressMonitor monitor)
	{
		MultiStatus status = new MultiStatus(PLUGIN_ID, 0, "get files", null);
		Set<IMDFResource> fetched = new HashSet<>();
		for (IMDFResource resource : inEnv.getResources())
		{
			IStatus fetch = fetch(resource.getFileId(), resource.getFile());
			status.add(fetch);
			if (fetch.isOK())
			{
				fetched.add(resource);
			}
		}
		Pair<Set<Object>, Set<IMDFResource>> result = new Pair<>(new HashSet<>(), fetched);
		if (!status.isOK() && !fetched.isEmpty())
		{
			return new ResultStatus<>(new Status(IStatus.WARNING, PLUGIN_ID, status.getChildren()[0].getMessage()), result);
		}
		return new ResultStatus<>(status, result);
	}

	/**
	 * The master database is the same repository: the files of the objects are copied into the
	 * given folders.
	 */
	@Override
	public IResultStatus<FileImportResult> readFilesFromMasterDB(MDFOutermostPackage root, Map<MDFFile, String> destinations)
	{
		FileImportResult result = new FileImportResult();
		destinations.forEach((mdfFile, folder) -> {
			File target = new File(folder, mdfFile.mdfGetOrigFileName());
			IStatus fetch = fetch(mdfFile.mdfGetFileID(), target);
			if (fetch.isOK())
			{
				result.addFileToMDFFile(target, mdfFile);
			}
			else
			{
				result.addNotDownloadedFiles(mdfFile, fetch.getMessage());
			}
		});
		return ResultStatus.createOK(result);
	}

	/**
	 * Copies the file into the folder of the file object, under the new name if one is given; the
	 * file object gets a non-committed file id and the file's checksum, size and times. The object
	 * keeps its parent, since the folder depends on its uuid alone.
	 */
	@Override
	public IStatus reattachFile(MDFFileAttachParameter parameter)
	{
		MDFFile mdfFile = parameter.getMdfFile();
		String name = parameter.getNewName() != null ? parameter.getNewName()
				: mdfFile.mdfGetOrigFileName() != null ? mdfFile.mdfGetOrigFileName() : parameter.getFile().getName();
		IFileResource old = getResource(mdfFile);
		File target = new File(_locations.getFileDirectoryInDefaultFilesWorkspace(mdfFile, false, null).toFile(), name);
		if (target.exists() && parameter.isKeepExistingFile() && !target.equals(parameter.getFile()))
		{
			return new Status(IStatus.CANCEL, PLUGIN_ID, "a file of that name is kept: " + target);
		}
		try
		{
			if (!target.equals(parameter.getFile()))
			{
				copy(parameter.getFile(), target);
			}
			if (old != null && !old.getFile().equals(target) && !old.getFile().equals(parameter.getFile()))
			{
				Files.deleteIfExists(old.getFile().toPath());
			}
		}
		catch (IOException e)
		{
			return new Status(IStatus.ERROR, PLUGIN_ID, "could not attach " + parameter.getFile(), e);
		}
		mdfFile.mdfSetOrigFileName(name, this);
		mdfFile.mdfSetFileID(IMDFFileManager.NON_COMMITED_FILEID_PREFIX + generateFileID(), this);
		updateAttributes(mdfFile, target);
		return Status.OK_STATUS;
	}

	@Override
	public String calculateChecksum(File file)
	{
		try (InputStream in = new DigestInputStream(Files.newInputStream(file.toPath()), MessageDigest.getInstance("MD5")))
		{
			in.transferTo(OutputStream.nullOutputStream());
			return HexFormat.of().formatHex(((DigestInputStream) in).getMessageDigest().digest());
		}
		catch (IOException e)
		{
			return null;
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String generateFileID()
	{
		return UUIDFactory.generateGUID();
	}

	/** No file is managed in the sense of the managed files workflow (workspace definitions). */
	@Override
	public boolean isManagedFile(MDFFile file)
	{
		return false;
	}

	@Override
	public boolean isValid(MDFFile file)
	{
		return file.mdfGetFileID() != null && file.mdfGetOrigFileName() != null;
	}

	/** The folder of a local copy is named by the uuid of its file object. */
	@Override
	public boolean mustMoveAfterUUIDChange(MDFFile file)
	{
		return true;
	}

	@Override
	public IStatus copyForVersionChange(File originalFile, MDFFile file)
	{
		return transfer(originalFile, file, false);
	}

	@Override
	public IStatus moveForVersionChange(File originalFile, MDFFile file)
	{
		return transfer(originalFile, file, true);
	}

	@Override
	public IStatus deleteLocalCopyOfFile(File localFile, MDFFile file)
	{
		return localFile.delete() || !localFile.exists() ? Status.OK_STATUS
				: new Status(IStatus.ERROR, PLUGIN_ID, "could not delete " + localFile);
	}

	/** Each file object has a folder of its own, so the wanted name is always free. */
	@Override
	public String getPossibleNewNameForMDFFile(MDFFile file, String wantedName)
	{
		return wantedName;
	}

	/** Renames the local copy and sets the new original file name. */
	@Override
	public IResultStatus<FileActionValidationResult> rename(RenameFileEnvironment environment)
	{
		MDFFile mdfFile = environment.getMDFFile() != null ? environment.getMDFFile() : environment.getFile();
		IFileResource resource = getResource(mdfFile);
		if (resource != null && resource.hasLocalCopy()
				&& !resource.getFile().renameTo(new File(resource.getFile().getParentFile(), environment.getNewValue())))
		{
			return ResultStatus.createError("could not rename " + resource.getFile());
		}
		mdfFile.mdfSetOrigFileName(environment.getNewValue(), this);
		return ResultStatus.createOK(null);
	}

	@Override
	public FileValidationLevel getValidationLevel()
	{
		return _validationLevel.get();
	}

	@Override
	public MDFAutoCloseable execWithValidationLevel(FileValidationLevel level)
	{
		FileValidationLevel previous = _validationLevel.get();
		_validationLevel.set(level);
		return () -> _validationLevel.set(previous);
	}

	@Override
	public IRichTextResource getResource(MDFRichText richText)
	{
		throw new UnsupportedOperationException("rich texts are not kept in the repository");
	}

	@Override
	public IStatus putRichTexts(PutRichTextsEnvironment inEnv, IProgressMonitor monitor)
	{
		throw new UnsupportedOperationException("rich texts are not kept in the repository");
	}

	@Override
	public RichTextData readRichTextData(MDFRichText richText, String fileID, boolean storeLocally, boolean getFiles,
			Map<String, List<Pair<String, String>>> contents)
	{
		throw new UnsupportedOperationException("rich texts are not kept in the repository");
	}

	@Override
	public IResultStatus<IMDFResource> copyFileIntoWorkspaceAndGetResources(MDFFile file, File theFile)
	{
		throw new UnsupportedOperationException("");
	}

	@Override
	public IResultStatus<IMDFResource> moveFileIntoWorkspaceAndGetResources(MDFFile file, File theFile)
	{
		throw new UnsupportedOperationException("");
	}

	@Override
	public IStatus attachFile2MDFFileObject(MDFFileAttachParamter params)
	{
		throw new UnsupportedOperationException("");
	}

	@Override
	public IResultStatus<Pair<String, String>> renameFile(RenameFileEnvironment env)
	{
		throw new UnsupportedOperationException("");
	}

	private IStatus fetch(String fileId, File target)
	{
		File stored = fileId == null ? null : new File(_repository, fileId);
		if (stored == null || !stored.isFile())
		{
			return new Status(IStatus.ERROR, PLUGIN_ID, "not in the repository: " + fileId);
		}
		try
		{
			copy(stored, target);
			return Status.OK_STATUS;
		}
		catch (IOException e)
		{
			return new Status(IStatus.ERROR, PLUGIN_ID, "could not get " + fileId, e);
		}
	}

	private IStatus transfer(File originalFile, MDFFile file, boolean move)
	{
		File target = getResource(file).getFile();
		try
		{
			target.getParentFile().mkdirs();
			if (move)
			{
				Files.move(originalFile.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			else
			{
				copy(originalFile, target);
			}
			return Status.OK_STATUS;
		}
		catch (IOException e)
		{
			return new Status(IStatus.ERROR, PLUGIN_ID, "could not take over " + originalFile, e);
		}
	}

	private void updateAttributes(MDFFile mdfFile, File localFile)
	{
		mdfFile.mdfSetCheckSum(calculateChecksum(localFile), this);
		mdfFile.mdfSetFileSize(localFile.length(), this);
		mdfFile.mdfSetFileLastModificationTime(new Date(localFile.lastModified()), this);
		if (mdfFile.mdfGetFileCreationTime() == null)
		{
			mdfFile.mdfSetFileCreationTime(new Date(localFile.lastModified()), this);
		}
	}

	private static void copy(File source, File target) throws IOException
	{
		target.getParentFile().mkdirs();
		Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * The local copies: per model below files/&lt;unique path of its data store&gt; in the workspace,
	 * per file object in the folder named by its uuid without context and reuse sequence (as in
	 * the model archive).
	 */
	private static final class Locations implements IFileLocationManager
	{
		@Override
		public IPath getRootFilesDirectoryInWorkspace(MDFOutermostPackage outermostPackage)
		{
			String store = outermostPackage.getDB().getUniquePath(outermostPackage.getDB().getLoginInfo(), true);
			return new Path(WorkBenchWorkspaceHelper.getWorkspaceFolderAsFile("files", false).getAbsolutePath()).append(store);
		}

		@Override
		public IPath getRootFilesDirectoryInWorkspaceForBackup(MDFOutermostPackage outermostPackage, long pvSuccNumber)
		{
			return getRootFilesDirectoryInWorkspace(outermostPackage).append("backup" + pvSuccNumber);
		}

		@Override
		public IPath getLocationByUUID(IPath filesRoot, String uuid, MDFOutermostPackage outermostPackage)
		{
			return filesRoot.append(FileExportImportHelper.getFolderNameInZip(uuid));
		}

		@Override
		public IPath getFileDirectoryInDefaultFilesWorkspace(MDFFile file, boolean create, IPath root)
		{
			IPath folder = getLocationByUUID(root != null ? root : getRootFilesDirectoryInWorkspace(file.mdfGetOutermostPackage()),
					file.mdfGetUUID(), file.mdfGetOutermostPackage());
			if (create)
			{
				folder.toFile().mkdirs();
			}
			return folder;
		}

		@Override
		public String getDirectoryForImExportConfigurationFile(MDFFile file)
		{
			throw new UnsupportedOperationException("no model im-/export configuration files");
		}

		@Override
		public String getDirectoryForManagedFileWithoutWorkspaceDefinition(MDFFile file)
		{
			throw new UnsupportedOperationException("no managed files");
		}
	}

	/** The local copy of a file object. */
	private final class Resource implements IFileResource
	{
		private final MDFFile _mdfFile;

		private final File _folder;

		Resource(MDFFile mdfFile, File folder)
		{
			_mdfFile = mdfFile;
			_folder = folder;
		}

		@Override
		public MDFFile getMDFFile()
		{
			return _mdfFile;
		}

		@Override
		public String getFileId()
		{
			return _mdfFile.mdfGetFileID();
		}

		@Override
		public String getCheckSum()
		{
			return _mdfFile.mdfGetCheckSum();
		}

		@Override
		public long getSize()
		{
			return _mdfFile.mdfGetFileSize();
		}

		/** @return the folder of the local copy */
		@Override
		public String getLocation()
		{
			return _folder.getPath();
		}

		@Override
		public File getFile()
		{
			return new File(_folder, getFileName());
		}

		@Override
		public boolean hasLocalCopy()
		{
			return getFile().isFile();
		}

		/** Gets the file from the repository if there is no local copy. */
		@Override
		public IResultStatus<File> getLocalCopy()
		{
			IStatus fetch = hasLocalCopy() ? Status.OK_STATUS : fetch(getFileId(), getFile());
			return new ResultStatus<>(fetch, fetch.isOK() ? getFile() : null);
		}

		@Override
		public String getFileName()
		{
			return _mdfFile.mdfGetOrigFileName();
		}
	}
}
