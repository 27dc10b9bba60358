/*
 * Declares the original of a container, which adds revision, branch and head flag to the container
 * contract and manages the instances kept in sync with it. It creates instances, new revision
 * branches and UUID updates, and answers whether artifacts and relations count as synced while
 * cloning.
 */
package vellavex.core.mm.container;

import java.util.Collection;
import java.util.function.UnaryOperator;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.CloneEnvironment;

/**
 * Der Typ eines Containers (das Original) mit Revision und Branch; seine Instanzen werden mit
 * ihm synchron gehalten.
 */
public interface MContainerType<T extends MDFObject> extends MContainer<T> {

	/**
	 * The override narrows the result of castTo to a container type.
	 */
	@Override
	<T_DestinationRootType extends MDFObject> MContainerType<T_DestinationRootType> castTo(Class<T_DestinationRootType> elementType);

	String mdfGetObjectUUID();

	String mdfGetBranch();

	void mdfSetBranch(String branch);

	String mdfGetRevision();

	void mdfSetRevision(String revision);

	boolean mdfIsHeadRevision();

	void mdfSetHeadRevision(boolean headRevision);

	Collection<MContainerInstance<T>> mdfGetInstances();

	int mdfGetInstancesSize();

	boolean mdfAddInstance(MContainerInstance<?> instance);

	/** Adds the instance; with {@code syncInstance} its content is synchronized with this type. */
	boolean mdfAddInstance(MContainerInstance<?> instance, boolean syncInstance);

	boolean mdfRemoveInstance(MContainerInstance<?> instance);

	MContainerInstance<T> mdfNewInstance();

	/**
	 * Unlike the overload without arguments, this one is given the root for the new instance.
	 */
	MContainerInstance<T> mdfNewInstance(MDFObject root);

	MContainerType<T> mdfCreateNewRevisionBranch(String revision, String branch);

	void mdfUpdateUUIDForContainerType(String newContainerTypeUUID, boolean recreateObjectUUIDsOfNonVersionObjects, boolean updateType);

	/**
	 * This overload also takes a mapper applied to object UUIDs of non-version objects.
	 */
	void mdfUpdateUUIDForContainerType(String newContainerTypeUUID, boolean recreateObjectUUIDsOfNonVersionObjects, boolean updateType,
			UnaryOperator<String> nvoObjectUUIDMapper);

	boolean isSyncedArtifact(MDFObject objectToValidate, CloneEnvironment cloneEnvironment);

	boolean createContextCopyWhileCloning(MDFObject mdfObject, MContainer<?> sourceContainerToSync, MContainer<?> targetContainerToSync);

	boolean isRelationIsHandledLikeTypeOf(MDFObject source, String relationName, MDFObject target);

	@Override
	MContainerType<T> clone();
}
