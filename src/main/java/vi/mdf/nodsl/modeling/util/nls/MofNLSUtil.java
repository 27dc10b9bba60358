package vi.mdf.nodsl.modeling.util.nls;

/**
 * Helpers for the NLS keys of metamodel elements.
 */
public final class MofNLSUtil
{
	private MofNLSUtil()
	{
	}

	/**
	 * The enumeration literal as it appears in NLS keys (and in the generated Java constants):
	 * every character that may not stand in a Java identifier becomes '_', and a literal that may
	 * not start one gets a leading '_'.
	 */
	public static String convertEnumLiteralCharactersToJavaIdentifiers(String literal)
	{
		// One extra character leaves room for the leading '_'.
		StringBuilder identifier = new StringBuilder(literal.length() + 1);
		// An empty literal becomes "_". For "1st-value" the result is "_1st_value".
		if (literal.isEmpty() || !Character.isJavaIdentifierStart(literal.charAt(0)))
		{
			identifier.append('_');
		}
		for (int i = 0; i < literal.length(); i++)
		{
			char c = literal.charAt(i);
			// The first character is checked again, so a leading '-' gives "__". Each UTF-16 unit
			// is tested on its own.
			identifier.append(Character.isJavaIdentifierPart(c) ? c : '_');
		}
		return identifier.toString();
	}
}
