package ru.jallezo.mdf.impl;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import vi.mdf.nodsl.modeling.util.filesupport.richtext.MDFRichTextLocalDataBaseManager;

/** Job 10: {@code RichTextExtractor <dbPath>} writes the rich texts of a local database into folders. */
class RichTextExtractorTest {

	@Test
	void writesEveryRichTextIntoItsFolder(@TempDir Path dir) throws Exception {
		Path db = dir.resolve("db");
		try (MDFRichTextLocalDataBaseManager.MDFRichTextManagerAutoCloseable manager = MDFRichTextLocalDataBaseManager
				.getConnectionToRichTextDataBase(db.toFile())) {
			Connection connection = manager.getConnection();
			MDFRichTextLocalDataBaseManager.insertFileInRichTextDB("rt", "text.html", "<p>text</p>".getBytes(UTF_8), false, connection);
			MDFRichTextLocalDataBaseManager.insertFileInRichTextDB("rt", "img/picture.png", new byte[] { 1, 2 }, false, connection);
			MDFRichTextLocalDataBaseManager.insertFileInRichTextDB("rt", "../outside.txt", new byte[] { 3 }, false, connection);
			connection.commit();
		}
		MDFRichTextLocalDataBaseManager.closeConnection(db.toFile());

		RichTextExtractor.main(new String[] { db.toString() });

		Path folder = db.resolve("richtext_rt0");
		assertEquals("<p>text</p>", Files.readString(folder.resolve("text.html")));
		assertArrayEquals(new byte[] { 1, 2 }, Files.readAllBytes(folder.resolve("img/picture.png")));
		assertFalse(Files.exists(db.resolve("outside.txt")));
	}
}
