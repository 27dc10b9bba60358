package vellavex.mdf.xmisynchronize;

import vellavex.mdf.bridge.IMDFModelBridge;

/**
 * Gives the handler of the content part of an XMI model file, instead of the default one.
 */
public interface IMDFXMIReaderHandlerProvider
{
	/**
	 * Called when the content part starts, with the bridge that is known by then.
	 */
	IMDFXMIReaderHandler create(IMDFModelBridge<?, ?, ?> bridge);
}
