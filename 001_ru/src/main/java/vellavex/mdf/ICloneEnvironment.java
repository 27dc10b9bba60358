package vellavex.mdf;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;

/**
 * Die Einstellungen eines Klon-Vorgangs, wie sie die geklonten Artefakte abfragen.
 */
public interface ICloneEnvironment {

	MDFOutermostPackage getDestinationOutermostPackage();

	/** Whether the destination is another outermost package than the one of the originals. */
	boolean isForeignDestinationOutermostPackage();

	/** Whether references into the original outermost package become foreign outermost proxies. */
	boolean isUseForeignDestinationOutermostProxies();

	/** Whether the artifact is reused (not copied) by this clone. */
	boolean isReuse(MDFObject artifact);

	/** Whether the clone is made by the container synchronization. */
	boolean isTriggeredBySync();

	/** Whether automatic values (ids, dates) of the originals are kept. */
	boolean isPreserveAutoValues();

	/** May be null. */
	IArtifactCloneCallback getArtifactCloneCallback();
}
