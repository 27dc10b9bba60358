package vellavex.modelbridge.io;

/**
 * Chooses what of a model is left out of an export: whole metaclasses, attributes or references.
 * 
 * @param <T> the type of the model's elements (and of the meta elements naming their classes)
 */
public interface IModelExportFilter<T>
{
	/**
	 * @return true if elements of the given element's metaclass are left out
	 */
	boolean isMetaClassFiltered(T object);

	/**
	 * @return true if the attribute of the metaclass is left out
	 */
	boolean isMetaAttributeFiltered(String attributeName, T metaClass);

	/**
	 * @return true if the reference (association) of the metaclass is left out
	 */
	boolean isMetaReferenceFiltered(String associationName, T metaClass);
}
