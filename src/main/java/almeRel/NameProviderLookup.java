package almeRel;

import vellavex.mm.impl.m2m.rm3.core.IM2MModelElement;
import vellavex.utilities.OSGiServiceIterable;

import java.util.Iterator;

import ru.jallezo.mdf.ext.IMDFNameProvider;

/**
 * Provider lookup for {@link IMDFNameProvider}
 * 
 * 
 */
public class NameProviderLookup
{
	/**
	 * Lookup {@link IMDFNameProvider} for IM2MModelElement
	 * 
	 * @param element model element
	 * @return a name provider for the element or <code>null</code> if none can determine its name
	 */
	@SuppressWarnings("rawtypes")
	public static IMDFNameProvider findNameProviderFor(final IM2MModelElement element)
	{
		IMDFNameProvider nameProvider = null;
		// The first registered provider that accepts the element wins, so service order decides
		// between overlapping providers.
		for (Iterator<?> it = new OSGiServiceIterable(IMDFNameProvider.class, IMDFNameProvider.SERVICE_NAME).iterator(); it.hasNext();)
		{
			IMDFNameProvider candidate = (IMDFNameProvider) it.next();
			if (candidate.canDetermineNameFor(element))
			{
				nameProvider = candidate;
				break;
			}
		}
		return nameProvider;
	}
}
