/*
 * Command-line tool that opens the rich-text database at the path given as the first argument and
 * writes every file of every rich text to disk. Each rich text gets its own folder beside the
 * database path, and each file is written under its stored name inside that folder. Names that
 * would lead outside the folder are skipped. The connection is closed in finally even when reading
 * fails.
 */
package ru.jallezo.mdf.impl;

import vellavex.utilities.Pair;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Set;

import vi.mdf.nodsl.modeling.util.filesupport.richtext.MDFRichTextLocalDataBaseManager;

public class RichTextExtractor
{

	public static void main(String[] args) throws IOException
	{
		if (args.length == 0)
		{
			System.out.println("No richtext database specified");
			// With no argument it prints a message and exits with status 0.
			System.exit(0);
		}
		else
		{
			System.out.println("Reading richtext database from " + args[0]);
		}
		String dbPath = args[0];
		try (MDFRichTextLocalDataBaseManager.MDFRichTextManagerAutoCloseable manager = MDFRichTextLocalDataBaseManager.getConnectionToRichTextDataBase(dbPath))
		{
			Connection con = manager.getConnection();
			Set<String> richTextIDs = MDFRichTextLocalDataBaseManager.getAllRichTexts(con);
			// A running counter appended to each folder name; for example, the third rich text,
			// with id abc, goes to richtext_abc2.
			int folderNr = 0;
			for (String richTextID : richTextIDs)
			{
				File richTextFolder = new File(dbPath + "/richtext_" + richTextID + folderNr++);
				
				Map<String, Pair<byte[], Boolean>> allFiles = MDFRichTextLocalDataBaseManager.getAllRichTextFiles(con, richTextID);
				for (Map.Entry<String, Pair<byte[], Boolean>> entry : allFiles.entrySet())
				{
					// Created only when the rich text has at least one file.
					richTextFolder.mkdirs();
					File file = new File(richTextFolder, entry.getKey());
					// Compares canonical paths, so names with .. or absolute paths that resolve
					// outside the folder are skipped.
					if (!isInsideFolder(richTextFolder, file))
					{
						System.out.println("Skipping file outside of " + richTextFolder + ": " + entry.getKey());
						continue;
					}
					// For a name with a separator, only the directory before the first backslash
					// and the one before the first slash are created before writing.
					int slash = entry.getKey().indexOf("\\");
					if(slash != -1)
					{
						new File(richTextFolder, entry.getKey().substring(0, slash)).mkdirs();
					}
					slash = entry.getKey().indexOf("/");
					if(slash != -1)
					{
						new File(richTextFolder, entry.getKey().substring(0, slash)).mkdirs();
					}
					try (FileOutputStream fileOut = new FileOutputStream(file))
					{
						// Writes the byte-array half of the pair; the boolean half is not used
						// here.
						fileOut.write(entry.getValue().getValue1());
						fileOut.flush();
					}
				}
			}
		}
		catch (SQLException e)
		{
			// SQL errors are printed and not rethrown, while an IOException propagates out of
			// main.
			e.printStackTrace();
		}
		finally
		{
			MDFRichTextLocalDataBaseManager.closeConnection(new File(dbPath));
		}
	}

	private static boolean isInsideFolder(File folder, File file) throws IOException
	{
		return file.getCanonicalFile().toPath().startsWith(folder.getCanonicalFile().toPath());
	}

}
