package vellavex.mdf;

import java.util.Map;
import java.util.Set;

import ru.jallezo.mdf.ext.MDFFile2;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;

/**
 * Die Einstellungen eines Klon-Vorgangs, wie sie die geklonten Artefakte abfragen, und die
 * Zuordnungen von Originalen und Klonen, die der Vorgang aufbaut.
 */
public interface ICloneEnvironment {

	/**
	 * The package the clones are created in; isforeignDestinationOutermostPackage tells whether it
	 * differs from the originals' package.
	 */
	MDFOutermostPackage getDestinationOutermostPackage();

	/** Whether the destination is another outermost package than the one of the originals. */
	boolean isforeignDestinationOutermostPackage();

	/** Same as {@link #isforeignDestinationOutermostPackage()}. */
	default boolean isForeignDestinationOutermostPackage() {
		// Delegates to the lower-case spelling, so implementations provide only that method and
		// both names always give the same answer.
		return isforeignDestinationOutermostPackage();
	}

	/**
	 * Whether references into the original outermost package become foreign outermost proxies. An
	 * environment that offers no such proxies never uses them.
	 */
	default boolean isUseForeignDestinationOutermostProxies() {
		return false;
	}

	/** Whether the artifact is reused (not copied) by this clone. */
	boolean isReuse(MDFObject artifact);

	/** Whether the clone is made by the container synchronization. */
	boolean isTriggeredBySync();

	/** Whether automatic values (ids, dates) of the originals are kept. */
	boolean isPreserveAutoValues();

	/** May be null. */
	IArtifactCloneCallback getArtifactCloneCallback();

	void setArtifactCloneCallback(IArtifactCloneCallback artifactCloneCallback);

	void setRelationCloneCallback(IRelationCloneCallback relationCloneCallback);

	void setAttributeCloneCallback(IAttributeCloneCallback attributeCloneCallback);

	void setCopyExternalRelations(boolean copyExternalRelations);

	boolean getCopyExternalRelations();

	void setOpenExternalRelationTable(boolean openExternalRelationTable);

	boolean getOpenExternalRelationTable();

	/** The external relations of the artifact found while cloning, or null. */
	Set<String> getExternalRelationsOfArtifact(MDFObject element);

	/** The clones mapped to their originals. */
	Map<MDFObject, MDFObject> getClonesToOriginal();

	/** The originals mapped to their clones. */
	Map<MDFObject, MDFObject> getOriginalToClone();

	boolean isReattachFiles();

	void setReattachFiles(boolean reattachFiles);

	/** The original files mapped to their clones. */
	Map<MDFFile2, MDFFile2> getOriginalFileToClone();
}
