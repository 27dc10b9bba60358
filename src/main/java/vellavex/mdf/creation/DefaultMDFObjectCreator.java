package vellavex.mdf.creation;

import ru.jallezo.mdf.ext.MDFOutermostPackage;

/**
 * The "default" {@link IMDFObjectCreator} which is applicable in most situations.
 *
 */
public class DefaultMDFObjectCreator extends AbstractMDFObjectCreator
{

	/**
	 * Constructor to receive the required {@link MDFOutermostPackage} to
	 * operate on.
	 * 
	 * @param outermostPackage The {@link MDFOutermostPackage} to operate on.
	 */
	public DefaultMDFObjectCreator(MDFOutermostPackage outermostPackage)
	{
		// Adds no optional services, so the empty hook of the base class applies.
		super(outermostPackage);
	}

}
