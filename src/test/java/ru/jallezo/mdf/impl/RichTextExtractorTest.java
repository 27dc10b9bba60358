/*
 * Checks rich texts: an ODT built in memory as a zip holding content.xml is turned into a rich
 * text stored under the rich text workspace directory of a MOF package. Its plain text and stored
 * content are checked, and then RichTextExtractor.main writes the stored files out of that
 * directory into folders named richtext_ followed by the UUID. Further tests check that the
 * recalculated checksum equals the one from creation, that HTML preview content given at creation
 * is kept, and that stored file names may open a subfolder but cannot reach outside the rich text
 * folder.
 */
package ru.jallezo.mdf.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.jallezo.mdf.mof.impl.model.MOFModelPackageImpl;
import vi.mdf.nodsl.modeling.internal.InternalMDFRichText;
import vi.mdf.nodsl.modeling.util.filesupport.richtext.MDFRichTextLocalDataBaseManager;

/** A rich text created and kept in the model's local database, read back, and extracted. */
class RichTextExtractorTest {

	@Test
	void richTextIsStoredReadBackAndExtracted(@TempDir Path dir) throws Exception {
		// A minimal content.xml with one paragraph; these exact bytes are later compared with both
		// the stored and the extracted content.
		byte[] content = "<office:document-content><office:body><office:text><text:p>Hallo</text:p></office:text></office:body></office:document-content>"
				.getBytes("UTF-8");
		ByteArrayOutputStream odt = new ByteArrayOutputStream();
		// The zip is closed before toByteArray, because closing a ZipOutputStream writes the end
		// of the archive.
		try (ZipOutputStream zip = new ZipOutputStream(odt)) {
			zip.putNextEntry(new ZipEntry("content.xml"));
			zip.write(content);
		}
		MOFModelPackageImpl pkg = new MOFModelPackageImpl();
		// RichTextExtractor.main is later pointed at this same directory.
		pkg.setRichTextWorkspaceDirectory(dir.toFile());
		MDFRichText richText = (MDFRichText) ((InternalMDFRichText) new MDFRichTextCreator()
				.createFromODT(odt.toByteArray(), null, false, false)).handleNewRichText(pkg);
		// The plain text is the paragraph's text without the markup around it.
		assertEquals("Hallo", richText.getPlainText());
		assertArrayEquals(content, richText.getRichTextContent().get("content.xml"));
		// The package's database connection is closed before main reads the same directory.
		MDFRichTextLocalDataBaseManager.closeConnection(pkg);

		RichTextExtractor.main(new String[] { dir.toString() });
		// Exactly one folder must start with richtext_ and the UUID of the created rich text.
		File[] folders = dir.toFile().listFiles((d, name) -> name.startsWith("richtext_" + richText.getUUID()));
		assertEquals(1, folders.length);
		assertArrayEquals(content, Files.readAllBytes(new File(folders[0], "content.xml").toPath()));
	}

	@Test
	void checksumRecalculatedFromTheStoredContentIsTheChecksumOfTheCreatedRichText(@TempDir Path dir) throws Exception {
		ByteArrayOutputStream odt = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(odt)) {
			zip.putNextEntry(new ZipEntry("content.xml"));
			zip.write("<office:document-content><office:body><office:text><text:p>Hallo</text:p></office:text></office:body></office:document-content>"
					.getBytes("UTF-8"));
			// A second entry, meta.xml, makes the content that the checksum covers span more than
			// one file.
			zip.putNextEntry(new ZipEntry("meta.xml"));
			zip.write("<office:document-meta><office:meta><meta:editing-cycles>2</meta:editing-cycles></office:meta></office:document-meta>"
					.getBytes("UTF-8"));
		}
		MOFModelPackageImpl pkg = new MOFModelPackageImpl();
		pkg.setRichTextWorkspaceDirectory(dir.toFile());
		MDFRichText richText = (MDFRichText) ((InternalMDFRichText) new MDFRichTextCreator()
				.createFromODT(odt.toByteArray(), null, false, false)).handleNewRichText(pkg);
		try {
			// The checksum recalculated from the stored content must equal the checksum set when
			// the rich text was created.
			assertEquals(richText.getCheckSum(), richText.recalculateChecksumFromContent().getResult());
		} finally {
			// The connection is closed in finally, so it is closed even when the assertion fails.
			MDFRichTextLocalDataBaseManager.closeConnection(pkg);
		}
	}

	@Test
	void richTextCreatedFromADocumentWithHtmlContentsKeepsThem() throws Exception {
		// byte[] uses identity for equals, so this map comparison passes only if the rich text
		// keeps the same array object given here.
		Map<String, byte[]> html = Map.of("index.html", new byte[] { 1 });
		// The content XML is parsed by a default DocumentBuilder, and "uuid" and "fileId" are
		// passed as plain strings.
		MDFRichText richText = new MDFRichTextCreator().createMDFRichText(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(
				"<office:document-content><office:body><office:text><text:p>Hallo</text:p></office:text></office:body></office:document-content>"
						.getBytes("UTF-8"))), html, "uuid", "fileId", false);
		assertEquals(html, richText.getHTMLPreviewContent());
	}

	@Test
	void fileNamesMayOpenASubfolderButNotLeaveTheRichTextFolder(@TempDir Path dir) throws Exception {
		// Both files are stored under the rich text id "rt", one in the subfolder Pictures and one
		// whose name starts with "../".
		try (MDFRichTextLocalDataBaseManager.MDFRichTextManagerAutoCloseable db = MDFRichTextLocalDataBaseManager
				.getConnectionToRichTextDataBase(dir.toFile())) {
			MDFRichTextLocalDataBaseManager.insertFileInRichTextDB("rt", "Pictures/a.png", new byte[] { 1 }, false, db.getConnection());
			MDFRichTextLocalDataBaseManager.insertFileInRichTextDB("rt", "../outside.txt", new byte[] { 2 }, false, db.getConnection());
			// The inserts are committed before the connection is closed.
			db.getConnection().commit();
		}
		MDFRichTextLocalDataBaseManager.closeConnection(dir.toFile());

		RichTextExtractor.main(new String[] { dir.toString() });
		// The file in the subfolder is extracted to richtext_rt0/Pictures/a.png with its single
		// byte.
		assertArrayEquals(new byte[] { 1 }, Files.readAllBytes(dir.resolve("richtext_rt0/Pictures/a.png")));
		// "../outside.txt" from richtext_rt0 would land directly in dir, and no such file is
		// written there.
		assertTrue(Files.notExists(dir.resolve("outside.txt")));
	}
}
