/*
 * Fixes the execution kind to DISPATCH, so the wait passed to either constructor is kept and
 * returned by getWaitForResult, while resources are gathered as in the parent class.
 */
package vellavex.mdf.filesupport;

import java.util.Collection;

import ru.jallezo.mdf.ext.MDFOutermostPackage;

public class DispatchedCheckForNewDocumentsEnvirnoment extends CheckForNewerDocumentsEnvironment
{

  public <T> DispatchedCheckForNewDocumentsEnvirnoment (Collection<T> mdfObjectsOrResources, long wait)
  {
    super(mdfObjectsOrResources, CheckForNewerDocumentsEnvironment.EXEC_KIND.DISPATCH, wait);
  }

  public DispatchedCheckForNewDocumentsEnvirnoment (MDFOutermostPackage out, long wait)
  {
    super(out, CheckForNewerDocumentsEnvironment.EXEC_KIND.DISPATCH, wait);
  }

}
