package vi.mdf.nodsl.modeling.util.clone;

import ru.jallezo.mdf.ext.MDFObject;
import vellavex.mdf.AbstractMDFObjectProxy;

/**
 * Decides how a clone takes over a relation whose target is a proxy (an object that is not
 * loaded): by default the clone refers to the same proxy, so the relation goes to the same
 * object once it is loaded.
 */
public class DefaultProxyRelationCallback
{
	/** The target of the cloned relation roleName of clone, for the proxy target of the original. */
	public Object getCloneTarget(MDFObject clone, String roleName, AbstractMDFObjectProxy proxyOfOriginal)
	{
		// Original and clone share the same proxy instance; a subclass may override this to return
		// another target.
		return proxyOfOriginal;
	}
}
