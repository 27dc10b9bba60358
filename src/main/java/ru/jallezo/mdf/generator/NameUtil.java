package ru.jallezo.mdf.generator;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Turns names of model elements into Java identifiers (the identifier formats of the JMI
 * mapping). A name is split into words at blanks, underscores and hyphens and where a lower case
 * letter or digit is followed by an upper case letter; a run of upper case letters is one word
 * ("fileID" gives "file", "ID"; "XMLWriter" gives "XML", "Writer").
 */
public final class NameUtil
{
	private NameUtil()
	{
	}

	private static List<String> words(String name)
	{
		List<String> words = new ArrayList<String>();
		StringBuilder word = new StringBuilder();
		for (int i = 0; i < name.length(); i++)
		{
			char c = name.charAt(i);
			// A tab also separates words. Separators are dropped, and a run of them yields no
			// empty word.
			if (c == ' ' || c == '_' || c == '-' || c == '\t')
			{
				if (word.length() > 0)
				{
					words.add(word.toString());
					word.setLength(0);
				}
				continue;
			}
			// An upper case letter starts a new word after a non-capital, or when it ends a run of
			// capitals and a lower case letter follows. Example: "XMLWriter" splits before "W"
			// only.
			if (word.length() > 0 && Character.isUpperCase(c))
			{
				char previous = name.charAt(i - 1);
				boolean nextIsLower = i + 1 < name.length() && Character.isLowerCase(name.charAt(i + 1));
				if (!Character.isUpperCase(previous) || nextIsLower)
				{
					words.add(word.toString());
					word.setLength(0);
				}
			}
			word.append(c);
		}
		if (word.length() > 0)
		{
			words.add(word.toString());
		}
		return words;
	}

	/**
	 * Format 1 (type and accessor names): the words joined, each beginning with an upper case
	 * letter; e.g. "checkSum" gives "CheckSum", "fileID" gives "FileID".
	 */
	public static String getId1(String name)
	{
		StringBuilder result = new StringBuilder();
		for (String word : words(name))
		{
			// uname keeps the rest of each word as it is, so "fileID" gives "FileID", not
			// "FileId".
			result.append(uname(word));
		}
		return result.toString();
	}

	/**
	 * Format 2 (package and variable names): like format 1, but the first word all in lower case;
	 * e.g. "Model" gives "model", "MyPackage" gives "myPackage".
	 */
	public static String getId2(String name)
	{
		StringBuilder result = new StringBuilder();
		for (String word : words(name))
		{
			// Only the first word is lowered completely, so "XMLWriter" gives "xmlWriter".
			result.append(result.length() == 0 ? word.toLowerCase(Locale.ENGLISH) : uname(word));
		}
		return result.toString();
	}

	/**
	 * Format 3 (constants and enumeration literals): the words in upper case, joined by
	 * underscores; e.g. "public_vis" gives "PUBLIC_VIS", "publicVis" gives "PUBLIC_VIS".
	 */
	public static String getId3(String name)
	{
		// Locale.ENGLISH keeps the result independent of the default locale, for example of the
		// Turkish dotless i.
		return String.join("_", words(name)).toUpperCase(Locale.ENGLISH);
	}

	/**
	 * The name of the constant for a feature, e.g. "checkSum" gives "CHECK_SUM", "fileID" gives
	 * "FILE_ID".
	 */
	public static String getConstantName(String name)
	{
		return getId3(name);
	}

	/**
	 * The name with its first letter in upper case, the rest kept; e.g. "unit" gives "Unit".
	 */
	public static String uname(String name)
	{
		// Empty input comes back unchanged instead of failing on charAt.
		if (name.isEmpty())
		{
			return name;
		}
		return Character.toUpperCase(name.charAt(0)) + name.substring(1);
	}
}
