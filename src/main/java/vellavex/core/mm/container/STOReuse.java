/*
 * Package-private holder that pairs an instance with its clone, plus an association name and a
 * type to preserve. Its values are set once in the constructor and only read afterwards.
 */
package vellavex.core.mm.container;

import ru.jallezo.mdf.ext.MDFObject;

final class STOReuse
{
	private MDFObject _instance;
	private MDFObject _clone;
	private String    _openAssociationName;
	private MDFObject _typeToPreserve;

	STOReuse(MDFObject instance, MDFObject clone, String openAssociationName, MDFObject typeToPreserve)
	{
		_instance = instance;
		_clone = clone;
		_openAssociationName = openAssociationName;
		_typeToPreserve = typeToPreserve;
	}

	MDFObject getInstance()
	{
		return _instance;
	}

	MDFObject getClone()
	{
		return _clone;
	}

	String getOpenAssociationName()
	{
		return _openAssociationName;
	}

	MDFObject getTypeToPreserve()
	{
		return _typeToPreserve;
	}
}
