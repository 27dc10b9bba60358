package vellavex.mdf.filesupport.importexport;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.schlichtherle.io.archive.zip.ZipOutputArchive;
import ru.jallezo.mdf.impl.MDFInputOutputUtils;
import ru.jallezo.mdf.impl.MDFRichText;
import ru.jallezo.mdf.impl.MDFRichTextCreator;
import ru.jallezo.mdf.mof.impl.model.MOFModelPackageImpl;
import vi.mdf.nodsl.modeling.internal.InternalMDFRichText;
import vi.mdf.nodsl.modeling.util.filesupport.richtext.MDFRichTextLocalDataBaseManager;

/** Job 11: rich texts of a model exported into a model archive and imported into another model. */
class FileExportImportHelperTest {

	@TempDir
	Path dir;

	@Test
	void richTextsAreExportedAndImportedIntoAnotherModel() throws Exception {
		MOFModelPackageImpl source = model("source");
		MDFRichText richText = store(source, "Hallo");

		MOFModelPackageImpl imported = exportAndImport(source, richText, false);
		assertArrayEquals(content("Hallo"), MDFRichTextLocalDataBaseManager.getRichTextFiles(imported, richText.getUUID(), false).get("content.xml"));
		// an annotation holds the rich text as its expression, which resolves to the content in the imported model
		MDFRichText annotation = MDFInputOutputUtils.convertExpressionToRichText(richText.toString());
		annotation.setOutermostPackage(imported);
		assertArrayEquals(content("Hallo"), annotation.getRichTextContent().get("content.xml"));
		MDFRichTextLocalDataBaseManager.closeConnection(imported);
	}

	@Test
	void aSmallShareOfTheDatabaseIsExportedThroughATemporaryDatabaseWithOnlyThoseRichTexts() throws Exception {
		MOFModelPackageImpl source = model("source");
		MDFRichText exported = store(source, "Eins");
		store(source, "Zwei");

		MOFModelPackageImpl imported = exportAndImport(source, exported, true);
		assertEquals(1, MDFRichTextLocalDataBaseManager.countRichTexts(imported));
		assertArrayEquals(content("Eins"), MDFRichTextLocalDataBaseManager.getSingleFile(imported, exported.getUUID(), "content.xml"));
		MDFRichTextLocalDataBaseManager.closeConnection(imported);
		assertEquals(false, Files.exists(dir.resolve("tempExportDatabase")));
	}

	private MOFModelPackageImpl model(String folder) {
		MOFModelPackageImpl model = new MOFModelPackageImpl();
		model.setRichTextWorkspaceDirectory(dir.resolve(folder).toFile());
		return model;
	}

	private static byte[] content(String text) throws Exception {
		return ("<office:document-content><text:p>" + text + "</text:p></office:document-content>").getBytes("UTF-8");
	}

	private static MDFRichText store(MOFModelPackageImpl model, String text) throws Exception {
		ByteArrayOutputStream odt = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(odt)) {
			zip.putNextEntry(new ZipEntry("content.xml"));
			zip.write(content(text));
		}
		return (MDFRichText) ((InternalMDFRichText) new MDFRichTextCreator().createFromODT(odt.toByteArray(), null, false, false))
				.handleNewRichText(model);
	}

	private MOFModelPackageImpl exportAndImport(MOFModelPackageImpl source, MDFRichText richText, boolean createTempDb) throws Exception {
		File archive = dir.resolve("model.zip").toFile();
		try (ZipOutputArchive zos = new ZipOutputArchive(new FileOutputStream(archive), "UTF-8", null)) {
			FileExportImportHelper.exportRichTextFiles(zos, Map.of(richText.toString(), Set.of()), source, createTempDb, false);
		}
		FileExportImportHelper.importAllRichTexts(archive, dir.resolve("target").toString(), new NullProgressMonitor());
		return model("target");
	}
}
