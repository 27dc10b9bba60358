package vellavex.commonresources.uidispatch;

/**
 * OSGi service of the user interface that synchronizes work of the model with a modal context
 * (e.g. a running progress dialog). The outermost package tracks it while it lives.
 */
public interface IModalContextSynchronizer
{
}
