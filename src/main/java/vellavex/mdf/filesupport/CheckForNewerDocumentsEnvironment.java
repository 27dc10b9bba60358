/*
 * Collects, when constructed, the set of IMDFResources to check for newer document versions, along
 * with an EXEC_KIND telling how the check is to run and a wait value. A resource is kept only if
 * it has a local copy and its file manager reports the file as not marked changed but able to be
 * marked changed. Resources come either from a mix of MDFObjects and resources, including files
 * below each object, or from every loaded file of one package. The protected constructors set the
 * kind after collecting, and the wait value is kept only for DISPATCH.
 */
package vellavex.mdf.filesupport;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import ru.jallezo.mdf.ext.MDFFile;
import ru.jallezo.mdf.ext.MDFFile2;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;

public class CheckForNewerDocumentsEnvironment
{

  /**
   * A HashSet, so a resource reached twice, for example directly and again as a file below another
   * object, is held once.
   */
  private Collection<IMDFResource> refResources;

  public enum EXEC_KIND
  {
    NONE,
    IN_OPERATION_HISTORY,
    DISPATCH;
  }

  private EXEC_KIND execKind;

  /**
   * Stays -1 unless the kind is DISPATCH and a wait was given.
   */
  private long waitForResult;

  public <T> CheckForNewerDocumentsEnvironment (Collection<T> mdfObjectsOrResources)
  {
    refResources = new HashSet<>();
    execKind = EXEC_KIND.NONE;
    waitForResult = -1L;

    if (mdfObjectsOrResources == null)
    {
      return;
    }

    // Looked up from the first element that yields one, then reused for all later elements,
    // including elements of other packages.
    IMDFFileManager fileManager = null;

    for (T t : mdfObjectsOrResources)
    {
      if (t instanceof MDFObject)
      {
        MDFObject mdfObject = (MDFObject) t;
        // Removed objects are skipped before any manager lookup.
        if (((MDFObject) t).refIsRemoved())
        {
          continue;
        }

        if (fileManager == null)
        {
          MDFOutermostPackage mdfop = mdfObject.mdfGetOutermostPackage();
          fileManager = mdfop.getFileManager();
          if (fileManager == null)
          {
            continue;
          }

        }

        if (mdfObject instanceof MDFFile2)
        {
          MDFFile2 f2 = (MDFFile2) mdfObject;

          IMDFResource resource = f2.getFile();
          if (resource != null && resource.hasLocalCopy() && !fileManager.isMarkedAsChanged(f2)
              && fileManager.canBeMarkedAsChanged(f2))
          {
            refResources.add(resource);
          }
        }

        // Runs for every MDFObject, not only files. Files below the object are checked by the same
        // rules, with each cast to MDFFile2 for the manager calls.
        List<MDFFile> subs = fileManager.getSubsequentMDFFileObjects(mdfObject);
        for (MDFFile f : subs)
        {
          IMDFResource resource = f.getFile();
          if (resource != null && resource.hasLocalCopy() && !fileManager.isMarkedAsChanged((MDFFile2) f)
              && fileManager.canBeMarkedAsChanged((MDFFile2) f))
          {
            refResources.add(resource);
          }
        }

      }
      else if (t instanceof IMDFResource)
      {
        IMDFResource resource = (IMDFResource) t;
        // The resource's file is cast to MDFFile2, and a resource without a file is skipped.
        MDFFile2 mdfFile = (MDFFile2) resource.getMDFFile();

        if (mdfFile == null)
        {
          continue;
        }
        else
        {
          if (fileManager == null)
          {
            MDFOutermostPackage mdfop = mdfFile.mdfGetOutermostPackage();
            fileManager = mdfop.getFileManager();
            if (fileManager == null)
            {
              continue;
            }

          }

          if (resource.hasLocalCopy() && !fileManager.isMarkedAsChanged(mdfFile)
              && fileManager.canBeMarkedAsChanged(mdfFile))
          {
            refResources.add(resource);
          }
        }

      }
    }
  }

  protected <T> CheckForNewerDocumentsEnvironment (Collection<T> mdfObjectsOrResources, EXEC_KIND exec)
  {
    // -1 is passed as the wait, which is also the value kept when no wait applies.
    this(mdfObjectsOrResources, exec, -1L);
  }

  protected <T> CheckForNewerDocumentsEnvironment (Collection<T> mdfObjectsOrResources, EXEC_KIND exec, long wait)
  {
    this(mdfObjectsOrResources);
    execKind = exec;

    // For any other kind, the given wait is ignored and stays -1.
    if (execKind == EXEC_KIND.DISPATCH)
    {
      waitForResult = wait;
    }
  }

  public CheckForNewerDocumentsEnvironment (MDFOutermostPackage out)
  {
    refResources = new HashSet<>();
    execKind = EXEC_KIND.NONE;
    waitForResult = -1L;

    if (out == null)
    {
      return;
    }

    IMDFFileManager fileManager = out.getFileManager();
    if (fileManager != null)
    {
      // true restricts the check to files that are already loaded.
      Collection<MDFFile> files = fileManager.getAllMDFFileObjects(out, true);
      for (MDFFile file : files)
      {
        IMDFResource resource = file.getFile();
        if (resource != null && resource.hasLocalCopy() && !fileManager.isMarkedAsChanged((MDFFile2) file)
            && fileManager.canBeMarkedAsChanged((MDFFile2) file))
        {
          refResources.add(resource);
        }
      }
    }
  }

  protected CheckForNewerDocumentsEnvironment (MDFOutermostPackage out, EXEC_KIND exec)
  {
    this(out, exec, -1L);
  }

  protected CheckForNewerDocumentsEnvironment (MDFOutermostPackage out, EXEC_KIND exec, long wait)
  {
    this(out);
    execKind = exec;

    if (execKind == EXEC_KIND.DISPATCH)
    {
      waitForResult = wait;
    }
  }

  /**
   * Returns the collected set itself, so changes made by a caller affect this environment.
   */
  public Collection<IMDFResource> getRefResourecs ()
  {
    return refResources;
  }

  public EXEC_KIND getExecKind ()
  {
    return execKind;
  }

  public long getWaitForResult ()
  {
    return waitForResult;
  }

}
