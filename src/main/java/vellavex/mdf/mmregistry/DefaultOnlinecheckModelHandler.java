package vellavex.mdf.mmregistry;

import vellavex.mdf.IOnlinecheckModelHandler;

/**
 * Relies entirely on the interface's defaults, since it declares no members.
 */
public class DefaultOnlinecheckModelHandler implements IOnlinecheckModelHandler
{
// END OF CLASS DefaultOnlinecheckModelHandler
}
