package vi.mdf.nodsl.modeling.internal.serialization;

import vellavex.mdf.IMDFModelAccess;
import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;

/**
 * Makes the serialization configurations of an outermost package.
 */
public final class SerializationConfigFactory
{
	/**
	 * Only static methods; no instances.
	 */
	private SerializationConfigFactory()
	{
	}

	/**
	 * The configuration for writing the model modelUUID of outermost: dynamic load as the
	 * model's database has it activated, no delta id.
	 */
	public static SerializationConfiguration build(String modelUUID, IInternalMDFOutermostPackage outermost)
	{
		IMDFModelAccess<?, ?> db = outermost.getDB();
		// Without a database, dynamic load is off.
		boolean dynamicLoadActive = db != null && db.getDatabaseSupportKnowledge().isDynamicLoadActivated();
		return new SerializationConfiguration(modelUUID, dynamicLoadActive, null);
	}
}
