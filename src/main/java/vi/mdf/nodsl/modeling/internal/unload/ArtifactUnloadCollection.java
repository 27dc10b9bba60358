package vi.mdf.nodsl.modeling.internal.unload;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.jallezo.mdf.ext.MDFObject;
import vellavex.mdf.AbstractMDFObjectProxy;
import vellavex.mdf.MDFObjectProxy;

/**
 * The artifacts of one unload, with the proxy that stands in for each of them after the unload
 * (one proxy per artifact, made on first request).
 */
public class ArtifactUnloadCollection
{
	/**
	 * Holds a copy of the constructor argument in its order, duplicates included, so size() counts
	 * duplicates.
	 */
	private final List<MDFObject> _artifacts;

	/**
	 * Keyed by the artifact's equals and hashCode; holds at most one proxy per artifact.
	 */
	private final Map<MDFObject, AbstractMDFObjectProxy> _proxies = new HashMap<>();

	public ArtifactUnloadCollection(Collection<? extends MDFObject> artifacts)
	{
		// Later changes to the caller's collection do not reach this unload.
		_artifacts = new ArrayList<>(artifacts);
	}

	/** The artifacts to unload. */
	public Collection<MDFObject> getArtifacts()
	{
		return _artifacts;
	}

	public int size()
	{
		return _artifacts.size();
	}

	/** The proxy made for artifact so far, or null. */
	public AbstractMDFObjectProxy get(MDFObject artifact)
	{
		return _proxies.get(artifact);
	}

	/** The proxy for artifact; made (by its XMI id) on the first request. */
	public AbstractMDFObjectProxy getOrCreateProxy(MDFObject artifact)
	{
		// The XMI id is read only on the first request; later calls return the stored proxy even
		// if the id has changed since.
		return _proxies.computeIfAbsent(artifact, a -> new MDFObjectProxy(a.getXMIID()));
	}
}
