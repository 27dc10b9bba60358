package vi.mdf.nodsl.modeling.util.context;

import com.elredor.generalStore.model.IModelContext;

import ru.jallezo.mdf.ext.MDFBaseObject;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import vellavex.mdf.IMDFModelAccess;

/**
 * The id of the model context (the database context) that a model belongs to.
 */
public final class MDFContextUtil
{
	private MDFContextUtil()
	{
	}

	/** The context id of the model, or null when it has no database or no context. */
	public static String getContextID(MDFOutermostPackage outermostPackage)
	{
		if (outermostPackage == null)
		{
			return null;
		}
		IMDFModelAccess<?, ?> db = outermostPackage.getDB();
		// Any missing link in this chain yields null instead of an exception.
		IModelContext context = db != null ? db.getContext() : null;
		return context != null ? context.getId() : null;
	}

	/** The context id of the model of mdfObject, or null. */
	public static String getContextID(MDFObject mdfObject)
	{
		// mdfObject must not be null; only a null outermost package is answered with null.
		return getContextID(mdfObject.mdfGetOutermostPackage());
	}

	/** The context id of the model of object, or null. */
	public static String getContextID(MDFBaseObject object)
	{
		// object must not be null; only a null outermost package is answered with null.
		return getContextID(object.mdfGetOutermostPackage());
	}
}
