package vellavex.mdf.filesupport.richtext;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;

import vellavex.utilities.io.ZIPUtil;

/**
 * Handles the entries of archives of the old, file based rich text storage when they are
 * unpacked: each entry is written below the rich text database folder under its entry name.
 */
public class OldFileBasedRichTextEntryHandler implements ZIPUtil.IZipEntryHandler {

	private final File _databaseFolder;

	public OldFileBasedRichTextEntryHandler(File databaseFolder) {
		_databaseFolder = databaseFolder;
	}

	/**
	 * Writes the content of the entry; a directory entry is created as folder.
	 *
	 * @return the file written
	 */
	public File handleEntry(ZipEntry entry, InputStream content) throws IOException {
		Path target = _databaseFolder.toPath().resolve(entry.getName());
		Path base = _databaseFolder.toPath().toAbsolutePath().normalize();
		// Entry names that normalize to a path outside the database folder, such as "../x" or an
		// absolute path, throw before anything is written.
		if (!target.toAbsolutePath().normalize().startsWith(base)) {
			throw new IOException("Entry outside the database folder: " + entry.getName());
		}
		if (entry.isDirectory()) {
			Files.createDirectories(target);
		} else {
			// Parent folders are created first because Files.copy does not create them.
			Files.createDirectories(target.getParent());
			// An existing file of the same name is overwritten rather than failing the entry.
			Files.copy(content, target, StandardCopyOption.REPLACE_EXISTING);
		}
		return target.toFile();
	}
}
