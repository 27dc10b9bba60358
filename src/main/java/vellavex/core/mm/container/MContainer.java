package vellavex.core.mm.container;

import java.util.Collection;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;

/**
 * Ein Container fasst die Artefakte unterhalb einer Wurzel zusammen (Kontext fuer
 * Wiederverwendungen). Container bilden einen Baum; jeder Container gehoert zu einem
 * {@link MContainerType}.
 *
 * @param <T> Typ der Wurzel
 */
public interface MContainer<T extends MDFObject> {

	String getUUID();

	void setUUID(String reusageUUID);

	String mdfGetName();

	void mdfSetName(String name);

	T mdfGetRoot();

	void mdfSetRoot(MDFObject root);

	Class<T> mdfGetRootType();

	<T_DestinationRootType extends MDFObject> MContainer<T_DestinationRootType> castTo(Class<T_DestinationRootType> elementType);

	MContainerType<T> mdfGetContainerType();

	MDFOutermostPackage mdfGetOutermostPackage();

	Collection<MDFObject> mdfGetContained();

	int mdfGetContainedSize();

	/**
	 * In MContainerImpl a duplicate leaves the content unchanged and returns false, as Set.add
	 * does.
	 */
	boolean mdfAddContainedElement(MDFObject coreArtefact);

	boolean mdfRemoveContainedElement(MDFObject coreArtefact);

	void mdfRemoveAllContainedElement();

	MDFObject mdfGetElementByTypeUUID(String typeUUID);

	Collection<MContainer<?>> mdfGetChildContainer();

	boolean mdfAddChildContainer(MContainer<?> childContainer);

	boolean mdfRemoveChildContainer(MContainer<?> childContainer);

	MContainer<?> mdfGetParentContainer();

	void mdfSetParentContainer(MContainer<?> parentContainer);

	int mdfGetLocalReuseSequence();

	void mdfSetLocalReuseSequence(int localReuseSequence);

	boolean mdfMorphToRevisionBranch(String revision, String branch, boolean allInstances);

	/** Removes this container from its type and from the container tree. */
	void mdfInternalRemoveContainer();

	void activateSynchronization();

	void deactivateSynchronization();

	boolean synchronizationDisabled();

	/**
	 * In MContainerImpl the copy has no root, no uuid and empty content. Null is returned if
	 * cloning fails.
	 */
	MContainer<T> clone();

	/** Estimated memory of this container in bytes (for the model size statistics). */
	long calcualateMemoryUsage();
}
