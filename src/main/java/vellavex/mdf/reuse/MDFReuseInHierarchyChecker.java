package vellavex.mdf.reuse;

import vellavex.core.mm.container.MContainer;
import vellavex.mdf.IModelAccessSupportKnowledge;
import vellavex.mdf.exception.InvisibleReuseException;
import vellavex.uuid.ComposedUUID;
import vellavex.uuid.ComposedUUIDParser;

import com.elredor.generalStore.model.GIllegalReuseException;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.util.Objects;

import javax.jmi.reflect.CompositionCycleException;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import ru.jallezo.mdf.impl.Messages;

/**
 * Contains the checks for reuse / composition trees.
 * 
 *
 */
public class MDFReuseInHierarchyChecker {

  /**
   * Checks for a given target if and newChild can be added to it as Composite child.
   * 
   * The detected error is thrown as Exception.
   * @param target - the Object to which a new child will be added
   * @param newChild - the new child in question
   * @param repository - the db where this action is performed
   */  
  public static void checkForReuseInHierarchy(MDFObject target, MDFObject newChild,
      MDFOutermostPackageImpl repository) {
    // With this handler the first detected error ends the checks by throwing.
    performChecks(target, newChild, repository, new ExceptionThrowingReuseChecker());
  }
  
  /**
   * Checks for a given target if and newChild can be added to it as Composite child.
   * 
   * The result of these checks is provided as boolean (true == everything OK).
   * @param target - the Object to which a new child will be added
   * @param newChild - the new child in question
   * @param repository - the db where this action is performed
   */  
  public static boolean checkForReuseInHierarchyWithPassedResult(MDFObject target, MDFObject newChild,
      MDFOutermostPackageImpl repository) {
    // This handler only records errors, so all checks run to the end and any one error makes the
    // result false.
    ResultProvidingReuseChecker errorHandler = new ResultProvidingReuseChecker();
    performChecks(target, newChild, repository, errorHandler);
    return errorHandler.hasNoErrors();
  }

  private static void performChecks(MDFObject target, MDFObject newChild,
      MDFOutermostPackageImpl repository, IMDFReuseInHiearchyErrorHandler errorHandler) {
    // Checks are skipped entirely when access checking is off, the hierarchy check is disabled or
    // there is no child; the skip counts as success.
    if (!repository.isCheckAccess() || newChild == null || repository.isHierarchyCheckDisabled()) {
      return;
    }
    checkForInvisibleReuses(target, errorHandler);
    // Hierarchy checks apply only to a child that belongs to a container; the invisible reuse
    // check runs regardless.
    if (newChild.mdfGetMDFContainer() != null) {// if newChild is contained in a MDFContainer we have to check for hierarchy
      checkParentHierarchyForIllegalReuses(target, newChild, repository, errorHandler);
    }
  }
  
  /**
   * If the target is reused, reports an invisible reuse of the first checked out object
   * found from the target upwards in the composition hierarchy.
   * 
   * @param target
   * @param errorHandler
   */
  private static void checkForInvisibleReuses(MDFObject target, IMDFReuseInHiearchyErrorHandler errorHandler) {
    // Only a reused target needs the check; otherwise nothing is reported.
    if (! MDFObjectUtil.isReUsed(target)) {
      return;
    }
    MDFObject parent = target;
    while (parent != null
        && ! parent.mdfIsCheckedOut()) {
      // Walks up the composition until the first checked out object; if none exists, nothing is
      // reported.
      parent = parent.refImmediateComposite();
    }
    if (parent != null && MDFObjectUtil.hasInvisibleReuse(parent)) {
      errorHandler.handleInvisibleReuse(parent);
    }
  }

  /**
   * checks if the new parent has any illegal reuses as child
   * such as already exists in a parent context or with a newer UUID.
   * @param target
   * @param newChild
   * @param repository
   * @param errorHandler
   */
  private static void checkParentHierarchyForIllegalReuses(MDFObject target, MDFObject newChild,
      MDFOutermostPackageImpl repository, IMDFReuseInHiearchyErrorHandler errorHandler) {
    // Container reuse rules apply only when the repository supports reusable containers and the
    // child is the root of its container.
    final boolean shouldCheckReuse = repository.hasReusableContainerSupport() && newChild.mdfIsMDFContainerRoot();
    final IModelAccessSupportKnowledge databaseSupportKnowledge = repository.getDB().getDatabaseSupportKnowledge();
    final boolean hasBranchSupport = databaseSupportKnowledge.hasBranchSupport();
    final boolean hasRevisionSupport = databaseSupportKnowledge.hasRevisionSupport();
    // Parsed once outside the loop, since the child's UUID is compared against every ancestor.
    final ComposedUUID newChildUUID = ComposedUUIDParser.parseComposedUUID(newChild.getUUID());
    MDFObject parent = target;
    while (parent != null) {
      if (newChild == parent) {
        // Reporting does not stop the walk; with a non-throwing handler the remaining checks on
        // the ancestors still run.
        errorHandler.handleCompositionCycle(target, newChild);
      }
      if (shouldCheckReuse) {
        checkForReuseAlreadyInHierarchy(parent, newChild, errorHandler);
        if (hasRevisionSupport) {
          final ComposedUUID parentUUID = ComposedUUIDParser.parseComposedUUID(parent.getUUID());
          if (hasReuseForRevisionWithSameBranchInHierarchy(parentUUID, newChildUUID, hasBranchSupport)) {
            String msg = Messages.getString("MDFObjectImpl.error.LowerRevisionInHierarchy",
                                            newChild, parentUUID.getRevision());
          errorHandler.handleIllegalReuse(msg, newChild);
          }
        }
      }
      // Every ancestor up to the root is visited, so the cost grows with the depth of the target.
      parent = parent.refImmediateComposite();
    }
  }

  /**
   * Reports an illegal reuse if the parent is contained in another container
   * of the same container type as the container of the new child.
   *  
   * @param parent
   * @param newChild
   * @param errorHandler
   */
  private static void checkForReuseAlreadyInHierarchy(MDFObject parent, MDFObject newChild,
      IMDFReuseInHiearchyErrorHandler errorHandler) {
    final MContainer<?> parentContainer = parent.mdfGetMDFContainer();
    final MContainer<?> childContainer = newChild.mdfGetMDFContainer();
    // The null check on the parent container type keeps equals from failing; the child container
    // is non-null because performChecks only gets here for contained children.
    if (parentContainer != null && parentContainer.mdfGetContainerType() != null
        && parentContainer != childContainer && parentContainer.mdfGetContainerType().equals(childContainer.mdfGetContainerType())) {
      String msg = Messages.getString("MDFObjectImpl.error.ReuseAlreadyInHierarchy", newChild); 
      errorHandler.handleIllegalReuse(msg, newChild);
    }
  }

  /**
   * target contains an instance of new child that has published
   * a higher revision
   * @return true if dropping newChild inside target would result in a duplicate object used with different revisions
   */
  private static boolean hasReuseForRevisionWithSameBranchInHierarchy(ComposedUUID parentUUID,
                                                                     ComposedUUID newChildUUID,
                                                                      boolean branchSupport) {
    // check if newChild is the same object as parent
    if (! newChildUUID.getObjectUUID().equals(parentUUID.getObjectUUID())) {
      return false;
    }
    // on the same object, an error could occur now. Without branch support always, with branch support only if the branch is the same.
    if (branchSupport) {
      // Objects.equals treats two missing branch UUIDs as the same branch.
      if (! Objects.equals(parentUUID.getBranchUUID(), newChildUUID.getBranchUUID())) {
        return false;
      }
    }
    // check if they are on the same revision, or if newChild is on a greater revision
    boolean childHasNewerRelativeRevison = newChildUUID.isRelativeRevision()
                                             && (! parentUUID.isRelativeRevision() 
                                                  || parentUUID.getRelativeRevision() <= newChildUUID.getRelativeRevision());
    // Equal absolute revisions also count, e.g. parent 5 and child 5 gives true, so reusing the
    // same revision below itself is reported.
    boolean childHasNewerAbsoluteRevision = !parentUUID.isRelativeRevision()
                                             && newChildUUID.getRevisionAsNumber() >= parentUUID.getRevisionAsNumber();
    if (! childHasNewerRelativeRevison && ! childHasNewerAbsoluteRevision) {
      return false;
    }
    return true;
}
  
  private static final class ExceptionThrowingReuseChecker implements IMDFReuseInHiearchyErrorHandler {

    @Override
    public void handleInvisibleReuse(MDFObject object) {
      throw new InvisibleReuseException(object);
    }

    @Override
    public void handleIllegalReuse(String msg, MDFObject theProtectedObject) {
      throw new GIllegalReuseException(msg, theProtectedObject);
    }

    @Override
    public void handleCompositionCycle(MDFObject cyclicObject, MDFObject elementInError) {
      throw new CompositionCycleException(cyclicObject, elementInError);
    }
  }
  
  private static final class ResultProvidingReuseChecker implements IMDFReuseInHiearchyErrorHandler {

    /**
     * Starts true and only ever turns false; a handler instance serves one check run.
     */
    private boolean _hasNoErrors = true;
    
    @Override
    public void handleInvisibleReuse(MDFObject object) {
      _hasNoErrors = false;
    }

    @Override
    public void handleCompositionCycle(MDFObject cyclicObject, MDFObject elementInError) {
      _hasNoErrors = false;
    }

    @Override
    public void handleIllegalReuse(String msg, MDFObject theProtectedObject) {
      _hasNoErrors = false;
    }
    
    public boolean hasNoErrors() {
      return _hasNoErrors;
    }
  }
}
