package vi.mdf.nodsl.modeling.util.info;

import java.util.Collection;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Describes the roots found where a model may have only one, for the error message.
 */
public final class MultipleRootsAnalyser
{
	private MultipleRootsAnalyser()
	{
	}

	/** A description of each of the roots (with its parents), numbered. */
	public static String buildMultipleRootsString(Collection<? extends MDFObject> roots)
	{
		StringBuilder text = new StringBuilder();
		// The count comes first, and numbering starts at 1 in the collection's iteration order.
		text.append(roots.size()).append(" model roots found:").append(System.lineSeparator());
		int number = 1;
		for (MDFObject root : roots)
		{
			// print ends with a line separator, so each number starts a new line.
			text.append(number++).append(". ").append(MDFObjectInformationBuilder.build(root).print());
		}
		return text.toString();
	}
}
