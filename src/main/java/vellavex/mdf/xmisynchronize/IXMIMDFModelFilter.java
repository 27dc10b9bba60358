package vellavex.mdf.xmisynchronize;

import vellavex.modelbridge.io.IModelExportFilter;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Default extended filter for enhanced XMI I/O.
 *
 */
public interface IXMIMDFModelFilter extends IModelExportFilter<MDFObject>
{

	/**
	 * Returns true when objects of this meta class are to be left out.
	 */
	@Override
	public boolean isMetaClassFiltered(MDFObject object);

	/**
	 * Attribute filter for XMI import/export can filter attributes by its
	 * original name during reading such that even old attributes can be filtered if they have been renamed, too.
	 * @param attributeName the name of the attribute
	 * @param metaClass the meta class owning the attribute
	 * @return true if attribute should be filtered, otherwise false
	 */
	@Override
	public boolean isMetaAttributeFiltered(String attributeName, MDFObject metaClass);


	/**
	 * Matched by association name and owning meta class, like attributes.
	 */
	@Override
	public boolean isMetaReferenceFiltered(String assocName, MDFObject metaClass);

}
