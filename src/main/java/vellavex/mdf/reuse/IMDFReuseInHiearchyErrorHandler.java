package vellavex.mdf.reuse;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Can be used to define how an error during the reuse checks should be handled.
 * 
 *
 */
public interface IMDFReuseInHiearchyErrorHandler {
  
  public void handleInvisibleReuse(MDFObject object);
  
  /**
   * Both objects of the detected cycle are passed: the target being extended and the child that
   * already lies above it.
   */
  public void handleCompositionCycle(MDFObject cyclicObject, MDFObject elementInError);
  
  public void handleIllegalReuse(String msg, MDFObject theProtectedObject);
}
