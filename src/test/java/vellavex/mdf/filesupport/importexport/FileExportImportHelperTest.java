package vellavex.mdf.filesupport.importexport;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.schlichtherle.io.archive.zip.ZipOutputArchive;
import ru.jallezo.mdf.impl.MDFRichText;
import ru.jallezo.mdf.impl.MDFRichTextCreator;
import ru.jallezo.mdf.mof.impl.model.MOFModelPackageImpl;
import vi.mdf.nodsl.modeling.internal.InternalMDFRichText;
import vi.mdf.nodsl.modeling.util.filesupport.richtext.MDFRichTextLocalDataBaseManager;

/** Job 11: rich texts of a model exported into a model archive and imported into another model. */
class FileExportImportHelperTest {

	@Test
	void richTextsAreExportedAndImportedIntoAnotherModel(@TempDir Path dir) throws Exception {
		byte[] content = "<office:document-content><text:p>Hallo</text:p></office:document-content>".getBytes("UTF-8");
		ByteArrayOutputStream odt = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(odt)) {
			zip.putNextEntry(new ZipEntry("content.xml"));
			zip.write(content);
		}
		MOFModelPackageImpl source = new MOFModelPackageImpl();
		source.setRichTextWorkspaceDirectory(dir.resolve("source").toFile());
		MDFRichText richText = (MDFRichText) ((InternalMDFRichText) new MDFRichTextCreator()
				.createFromODT(odt.toByteArray(), null, false, false)).handleNewRichText(source);

		File archive = dir.resolve("model.zip").toFile();
		try (ZipOutputArchive zos = new ZipOutputArchive(new FileOutputStream(archive), "UTF-8", null)) {
			FileExportImportHelper.exportRichTextFiles(zos, Map.of(richText.getUUID(), richText), Map.of(richText.getUUID(), Set.of()), source,
					false, false);
		}
		File target = dir.resolve("target").toFile();
		FileExportImportHelper.importAllRichTexts(archive, target.getPath(), new NullProgressMonitor());

		MOFModelPackageImpl imported = new MOFModelPackageImpl();
		imported.setRichTextWorkspaceDirectory(target);
		assertArrayEquals(content, MDFRichTextLocalDataBaseManager.getRichTextFiles(imported, richText.getUUID(), false).get("content.xml"));
		MDFRichTextLocalDataBaseManager.closeConnection(imported);
	}
}
