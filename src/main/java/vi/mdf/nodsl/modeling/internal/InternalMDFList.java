package vi.mdf.nodsl.modeling.internal;

import java.util.List;

/**
 * A model list of a multi-valued relation, as the framework sees it: it may hold proxies in place
 * of unloaded objects or objects without read access.
 */
public interface InternalMDFList<E> extends List<E>
{
	/** True if the list holds proxies of unloaded objects. */
	boolean hasProxies();

	/** True if the list holds proxies of objects without read access. */
	boolean hasInvisibleProxies();
}
