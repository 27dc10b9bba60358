/*
 * Exports the attached files and rich texts of a model into a zip archive with
 * FileExportImportHelper, then imports them into a second model whose rich-text workspace is a
 * different folder. The first test runs inside Equinox with shared classes, because the garden
 * repository is created from the registered metamodel. It exports one attachment and two rich
 * texts, imports the file by mapping the new object's uuid to the old one, and imports every rich
 * text in the archive. The second test uses a plain MOF model and exports only a chosen rich text.
 */
package vellavex.mdf.filesupport.importexport;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import de.schlichtherle.io.archive.zip.ZipOutputArchive;
import ru.jallezo.mdf.ext.MDFFile;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.generator.GardenMetadata;
import ru.jallezo.mdf.impl.MDFInputOutputUtils;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import ru.jallezo.mdf.impl.MDFRichText;
import ru.jallezo.mdf.impl.MDFRichTextCreator;
import ru.jallezo.mdf.mof.impl.model.MOFModelPackageImpl;
import test.garden.Attachment;
import test.garden.Plot;
import test.garden.impl.GardenRepository;
import vellavex.mdf.EquinoxHost;
import vellavex.mmregistry.MetamodelIdentifier;
import vi.mdf.nodsl.modeling.internal.InternalMDFRichText;
import vi.mdf.nodsl.modeling.util.filesupport.richtext.MDFRichTextLocalDataBaseManager;

/** Attached files and rich texts of a model exported into a model archive and imported into another model. */
class FileExportImportHelperTest {

	/**
	 * JUnit gives each test a fresh directory, which holds the framework storage, the rich-text
	 * workspaces, the attached file and the archive.
	 */
	@TempDir
	Path dir;

	@Test
	void filesAndRichTextsOfAGeneratedModelGoThroughAnArchiveIntoAFreshModel() throws Exception {
		try (EquinoxHost host = new EquinoxHost(dir.resolve("host"), true)) {
			GardenMetadata.register(host.context());
			GardenRepository source = garden("source");
			Plot plot = source.getPlot().createPlot();
			Attachment attachment = source.getMDFObjectCreator().createMDFObject(Attachment.class);
			attachment.setPlot(plot);
			// The attach status must be OK; otherwise there would be no file to export.
			assertTrue(attachment.mdfReattachFile(Files.writeString(dir.resolve("plan.txt"), "three beds").toFile()).isOK());
			MDFRichText first = store(source, "Eins");
			MDFRichText second = store(source, "Zwei");

			File archive = dir.resolve("model.zip").toFile();
			List<String> warnings = new ArrayList<>();
			// Collects the messages of the vellavex logger so that the warning about the invalid
			// key can be asserted. The handler is removed in finally so that it cannot leak into
			// other tests.
			Handler handler = new Handler() {
				@Override public void publish(LogRecord record) { warnings.add(record.getMessage()); }
				@Override public void flush() { }
				@Override public void close() { }
			};
			Logger.getLogger("vellavex").addHandler(handler);
			try (ZipOutputArchive zos = new ZipOutputArchive(new FileOutputStream(archive), "UTF-8", null)) {
				FileExportImportHelper.exportFiles(zos, new ExportFilesEnvironment(Set.of(attachment), false, false, -1), new NullProgressMonitor());
				// The empty-string key, which points at the second text, must be skipped with a
				// warning rather than stop the export. The double space in the expected message is
				// where the empty UUID goes.
				FileExportImportHelper.exportRichTextFiles(zos, Map.of(first.getUUID(), first, second.getUUID(), second, "", second), Map.of(), source,
						false, false);
			} finally {
				Logger.getLogger("vellavex").removeHandler(handler);
			}
			assertTrue(warnings.contains("Rich text UUID  is not valid."), warnings.toString());
			// With the source file deleted, the imported content can only come from the archive.
			Files.delete(attachment.getFile().getFile().toPath());

			// the fresh model holds the file object as a model import made it: with a new uuid and the file attributes
			GardenRepository imported = garden("target");
			Attachment copy = imported.getMDFObjectCreator().createMDFObject(Attachment.class);
			copy.setOrigFileName(attachment.getOrigFileName());
			copy.setFileID(attachment.getFileID());
			ImportFilesEnvironment environment = new ImportFilesEnvironment(imported, archive, List.of((MDFFile) copy));
			// Links the copy's new uuid to the source attachment's uuid, which is the uuid the
			// export saw.
			environment.setNewUuid2OldUuidMapping(Map.of(copy.mdfGetUUID(), attachment.mdfGetUUID()));
			FileExportImportHelper.importFiles(environment, new NullProgressMonitor());
			// Rich texts are imported separately, into the folder the target model uses as its
			// rich-text workspace.
			FileExportImportHelper.importAllRichTexts(archive, imported.getRichTextWorkspaceDirectory().toString(), new NullProgressMonitor());

			assertEquals("three beds", Files.readString(copy.getFile().getFile().toPath()));
			// an annotation holds a rich text as its expression, which resolves to the content in the imported model
			for (Map.Entry<MDFRichText, String> richText : Map.of(first, "Eins", second, "Zwei").entrySet()) {
				// A stored rich text's toString is parsed back into a rich text, which then reads
				// its content from the model it is given.
				MDFRichText annotation = MDFInputOutputUtils.convertExpressionToRichText(richText.getKey().toString());
				annotation.setOutermostPackage(imported);
				// The content.xml entry must come back byte for byte as store wrote it.
				assertArrayEquals(content(richText.getValue()), annotation.getRichTextContent().get("content.xml"));
			}
			// Releases the target model's rich-text database connection before the host and the
			// directory go away.
			MDFRichTextLocalDataBaseManager.closeConnection(imported);
		}
	}

	@Test
	void aSmallShareOfTheDatabaseIsExportedThroughATemporaryDatabaseWithOnlyThoseRichTexts() throws Exception {
		// No framework is needed here: a plain MOF model with a workspace folder is enough.
		MOFModelPackageImpl source = model(new MOFModelPackageImpl(), "source");
		MDFRichText exported = store(source, "Eins");
		store(source, "Zwei");

		File archive = dir.resolve("model.zip").toFile();
		try (ZipOutputArchive zos = new ZipOutputArchive(new FileOutputStream(archive), "UTF-8", null)) {
			// Only Eins is named, even though Zwei sits in the same source model.
			FileExportImportHelper.exportRichTextFiles(zos, Map.of(exported.toString(), Set.of()), source, true, false);
		}
		// The import runs before the target model exists; the model created afterwards on the same
		// folder finds the text there.
		FileExportImportHelper.importAllRichTexts(archive, dir.resolve("target").toString(), new NullProgressMonitor());
		MOFModelPackageImpl imported = model(new MOFModelPackageImpl(), "target");
		// A count of exactly one shows that Zwei stayed out of the archive.
		assertEquals(1, MDFRichTextLocalDataBaseManager.countRichTexts(imported));
		assertArrayEquals(content("Eins"), MDFRichTextLocalDataBaseManager.getSingleFile(imported, exported.getUUID(), "content.xml"));
		MDFRichTextLocalDataBaseManager.closeConnection(imported);
		// No temporary export database may be left in the test directory once the export has
		// finished.
		assertEquals(false, Files.exists(dir.resolve("tempExportDatabase")));
	}

	/** A model of the test metamodel from the registered bridge factory; its objects are made by its object creator. */
	private GardenRepository garden(String folder) {
		// Creating the empty outermost package for Garden needs the metamodel registered in a
		// running host, so this helper is only called inside an EquinoxHost block.
		return model((GardenRepository) MDFObjectUtil.createEmptyOutermostPackage(new MetamodelIdentifier("Garden")), folder);
	}

	/**
	 * The generic type lets callers keep the concrete model type; each folder under the test
	 * directory is one model's workspace.
	 */
	private <T extends MDFOutermostPackageImpl> T model(T model, String folder) {
		model.setRichTextWorkspaceDirectory(dir.resolve(folder).toFile());
		return model;
	}

	private static byte[] content(String text) throws Exception {
		// The same bytes serve two purposes: store uses them to build the ODT, and the import
		// checks compare against them.
		return ("<office:document-content><text:p>" + text + "</text:p></office:document-content>").getBytes("UTF-8");
	}

	private static MDFRichText store(MDFOutermostPackage model, String text) throws Exception {
		ByteArrayOutputStream odt = new ByteArrayOutputStream();
		// The ODT here is just a zip holding one content.xml entry. Closing the stream finishes
		// the zip before its bytes are taken.
		try (ZipOutputStream zip = new ZipOutputStream(odt)) {
			zip.putNextEntry(new ZipEntry("content.xml"));
			zip.write(content(text));
		}
		// The parsed text is handed to the model through the internal interface, and the rich text
		// returned is the one the tests export.
		return (MDFRichText) ((InternalMDFRichText) new MDFRichTextCreator().createFromODT(odt.toByteArray(), null, false, false))
				.handleNewRichText(model);
	}
}
