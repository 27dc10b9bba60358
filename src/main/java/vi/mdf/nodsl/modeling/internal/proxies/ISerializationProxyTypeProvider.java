package vi.mdf.nodsl.modeling.internal.proxies;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Decides as which kind of proxy (the proxy type identifier written to the stream) an object that
 * is not written itself is written.
 */
public interface ISerializationProxyTypeProvider
{
	/**
	 * The proxy type identifier written to the stream for mdfObject.
	 */
	short getProxyType(MDFObject mdfObject);
}
