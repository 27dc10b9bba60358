package vellavex.core.mm.container;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Eine Instanz eines {@link MContainerType}: der Container einer (wiederverwendeten) Kopie.
 */
public interface MContainerInstance<T extends MDFObject> extends MContainer<T> {

	/**
	 * Redeclared with a narrower return type, so casting an instance yields an instance rather
	 * than a plain container.
	 */
	@Override
	<T_DestinationRootType extends MDFObject> MContainerInstance<T_DestinationRootType> castTo(Class<T_DestinationRootType> elementType);

	void mdfSetContainerType(MContainerType<T> containerType);

	/** Creates a new container type for this instance (with this instance as its root). */
	MContainerType<T> mdfCreateContainerType();

	@Override
	MContainerInstance<T> clone();
}
