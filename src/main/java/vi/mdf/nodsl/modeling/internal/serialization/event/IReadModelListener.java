package vi.mdf.nodsl.modeling.internal.serialization.event;

import java.util.Collection;
import java.util.Collections;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFRelationInfo;
import vellavex.mdf.AbstractMDFObjectProxy;

/**
 * Hears of what a model reader (binary stream, model cache) creates while it reads a model.
 */
public interface IReadModelListener
{
	/** An artifact was created from the stream. */
	void artifactCreated(MDFObject mdfObject);

	/**
	 * A relation was read: from sourceXmiId to targetXmiId at position; isProxy tells that the
	 * target is (still) a proxy.
	 */
	void relationCreated(MDFRelationInfo relationInfo, String sourceXmiId, String targetXmiId, int position, boolean isProxy);

	/** A proxy read earlier was replaced by the artifact it stands for. */
	default void proxyReplaced(AbstractMDFObjectProxy proxy)
	{
		// listeners that do not follow proxies do nothing here
	}

	/** Called once after the read model has been merged into the outermost package. */
	default void postMerge()
	{
		// listeners that do not need the end of the merge do nothing here
	}

	/** The artifacts this listener recorded as created; a listener that records none has none. */
	default Collection<MDFObject> getCreatedArtifacts()
	{
		// A shared, immutable empty list: adding to it throws UnsupportedOperationException, so a
		// listener that records artifacts must override this method.
		return Collections.emptyList();
	}
}
