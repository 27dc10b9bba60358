package vellavex.mdf.scope;

import vellavex.mdf.AbstractMDFObjectProxy;
import vellavex.mdf.MDFObjectProxy;
import vellavex.utilities.status.IResultStatus;
import vellavex.utilities.status.ResultStatus;

import com.elredor.generalStore.model.MDFRuntimeException;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.jmi.reflect.RefObject;

import lombok.SneakyThrows;

import almeRel.Scopable;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Status;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFInternalReference;
import ru.jallezo.mdf.impl.MDFObjectImpl;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import ru.jallezo.mdf.impl.MDFReference;
import ru.jallezo.mdf.impl.MDFReferenceIteratorKind;
import ru.jallezo.mdf.impl.MDFRelationInfo;

public class MDFScopeUtil {

    public static void markAsInScope(final Object mdfObject) {
        if (mdfObject instanceof Scopable) {
            Scopable mo = (Scopable) mdfObject;
            mo.setInScopeBoundary(false);
            mo.setInScope(true);
        } else if (mdfObject instanceof AbstractMDFObjectProxy) {
            ((AbstractMDFObjectProxy) mdfObject).setInScopeBoundary(false);
            ((AbstractMDFObjectProxy) mdfObject).setInScope(true);
        }
    }

    public static void markAsNotInScope(final Object mdfObject) {
        if (mdfObject instanceof MDFObject) {
            Scopable mo = (Scopable) mdfObject;
            mo.setInScopeBoundary(hasAssociationToScope((MDFObject) mdfObject));
            mo.setInScope(false);
        } else if (mdfObject instanceof AbstractMDFObjectProxy) {
            ((AbstractMDFObjectProxy) mdfObject).setInScopeBoundary(false);
            ((AbstractMDFObjectProxy) mdfObject).setInScope(false);
        }
    }

    public static void markTreeAsNotInScope(final MDFObject mdfObject, final IScopeChangeVisitor scopeChangeVisitor) {
        MDFOutermostPackageImpl outermostPackage = (MDFOutermostPackageImpl) mdfObject.mdfGetOutermostPackage();
        try (MDFOutermostPackageImpl.MDFAutoCloseable c = outermostPackage.getMdfScopeHandler()
                .execWithDisabledScope()) {

            try (MDFOutermostPackageImpl.MDFAutoCloseable l = outermostPackage.execWithDynamicLoadDisabled()) {
                markSubtreeAsNotInScope(mdfObject, scopeChangeVisitor);
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Clears the in-scope flag of an element and its composite subtree. An element that still has
     * an in-scope instance, or a boundary instance whose boundary comes from its type tree, is
     * turned into an out-of-scope boundary with its children and types instead, and the walk stops
     * there.
     */
    private static void markSubtreeAsNotInScope(MDFObject mdfObject, IScopeChangeVisitor visitor) {
        // Scope artifacts must not be removed from scope.
        if (isScopeArtifactRoot(mdfObject))
            return;

        ((Scopable) mdfObject).setInScope(false);
        notifyScopeChange(visitor, mdfObject, false);

        Iterator<MDFReference> itRef = mdfObject.mdfCreateReferenceIterator(
                EnumSet.of(MDFReferenceIteratorKind.INSTANCE_OF), false);

        while (itRef.hasNext()) {
            MDFReference ref = itRef.next();
            Iterator<MDFObject> it = ref.iterator();
            while (it.hasNext()) {
                MDFObject object = it.next();
                Scopable scopable = (Scopable) object;
                // Only the instance side of a type-of relation counts here; any other INSTANCE_OF
                // reference leaves the element on the normal removal path.
                if (ref.getRelationInfo().isToSourceIsTypeOf()) {
                    // The && binds tighter than ||, so an in-scope instance alone is enough, while
                    // a boundary instance only counts when its boundary comes from its type tree.
                    if (scopable.isInScope() || scopable.isInScopeBoundary()
                            && isArtifactInBoundaryBecauseOfTypeTree(object)) {
                        // Passing true forces the whole subtree out of scope but keeps it as
                        // boundary, so the still-used type stays visible to its instances.
                        setChildrenAndTypeOfsAsBoundary(mdfObject, true, visitor);
                        // Returning skips the final boundary recomputation below, because
                        // setChildrenAndTypeOfsAsBoundary has already set this element to
                        // boundary.
                        return;
                    }
                }
            }
        }

        // Composite parents are skipped in this loop, so the walk only goes downward and to
        // related elements and never climbs back to the container.
        Iterator<MDFInternalReference> itIntRef = ((MDFObjectImpl) mdfObject)
                .mdfCreateInternalReferenceIterator(EnumSet.of(MDFReferenceIteratorKind.ALL));
        while (itIntRef.hasNext()) {
            MDFInternalReference ref = itIntRef.next();

            /*
             * Descend into the tree of the model element. That is, descend into all
             * associations except to_target_is_composite.
             */
            if (ref.getRelationInfo().isToTargetIsComposite()) {
                continue;
            }

            for (Object trg : ref) {
                if (trg instanceof Scopable) {

                    Scopable scopable = (Scopable) trg;
                    if (ref.getRelationInfo().isToSourceIsComposite()) {
                        // The model element is still in the tree -> go down.
                        markSubtreeAsNotInScope((MDFObject) trg, visitor);
                    } else if (ref.getRelationInfo().isToTargetIsTypeOf()) {
                        // The target is a type -> update the boundary flags of
                        // its children and types.
                        updateTreeBoundaryAsNotInScope((MDFObject) trg, visitor);
                    } else if (hasAssociationToScope((MDFObject) trg)) {
                        // The target model element is associated with the
                        // scope -> make it a boundary element.
                        markAsInBoundaryIfApplicable(trg, visitor);
                    } else {
                        // The target model element has no association to the
                        // scope -> remove it from the boundary.
                        scopable.setInScopeBoundary(false);
                        if (visitor != null)
                            visitor.removeFromBoundary(trg);
                    }
                } else if (trg instanceof AbstractMDFObjectProxy) {
                    // Set the scope flags so that the context of the proxy is
                    // represented correctly. That is, set the in-scope flag if
                    // associated to an in-scope element; set the boundary flag
                    // if any in-scope element in the type hierarchy is
                    // associated and the element itself does not have an
                    // in-scope association.
                    updateProxyScopeState(mdfObject, trg, ref.getRelationInfo(), visitor);
                }
            }
        }

        // Runs last, after the children and related elements were updated, so
        // hasAssociationToScope sees their final flags when deciding whether this element stays
        // boundary.
        boolean boundary = hasAssociationToScope(mdfObject);
        ((Scopable) mdfObject).setInScopeBoundary(boundary);
        notifyBoundaryChange(visitor, mdfObject, boundary);
    }

    /**
     * Recomputes the boundary flag of a type and of everything below it in its composite and
     * type-of trees once the element referencing it left scope; in-scope elements keep their
     * flags, but their children are still visited.
     */
    private static void updateTreeBoundaryAsNotInScope(final MDFObject mdfObject,
            final IScopeChangeVisitor visitor) {
        Scopable scopable = (Scopable) mdfObject;
        // In-scope elements are not touched, because in scope overrules boundary.
        if (!scopable.isInScope()) {
            boolean boundary = hasAssociationToScope(mdfObject);
            scopable.setInScopeBoundary(boundary);
            if (visitor != null) {
                if (boundary) {
                    visitor.addedToScopeBoundary(scopable);
                } else {
                    visitor.removeFromBoundary(scopable);
                }
            }
        }

        // This recursion has no visited set, so it relies on the composite and type-of graph
        // reached from here being free of cycles.
        Iterator<MDFInternalReference> itIntRef = ((MDFObjectImpl) mdfObject)
                .mdfCreateInternalReferenceIterator(EnumSet.of(
                        MDFReferenceIteratorKind.COMPOSITE_CHILDREN, MDFReferenceIteratorKind.TYPE_OF));
        while (itIntRef.hasNext()) {
            MDFInternalReference ref = itIntRef.next();

            for (Object trg : ref) {
                if (trg instanceof MDFObject) {
                    updateTreeBoundaryAsNotInScope((MDFObject) trg, visitor);
                } else if (trg instanceof AbstractMDFObjectProxy) {
                    // Set the scope flags so that the context of the proxy is
                    // represented correctly. That is, set the in-scope flag if
                    // associated to an in-scope element; set the boundary flag
                    // if any in-scope element in the type hierarchy is
                    // associated and the element itself does not have an
                    // in-scope association.
                    updateProxyScopeState(mdfObject, trg, ref.getRelationInfo(), visitor);
                }
            }
        }
    }

    /**
     * Same as the two-argument form with no visitor, so nothing is notified.
     */
    public static void markTreeAsInScope(final MDFObject mdfObject) {
        markTreeAsInScope(mdfObject, null);
    }

    /**
     * Scope filtering is disabled while walking, so that references to elements outside the
     * current scope are still returned by the iterators.
     */
    public static void markTreeAsInScope(final MDFObject mdfObject, final IScopeChangeVisitor visitor) {
        try (MDFOutermostPackageImpl.MDFAutoCloseable c = mdfObject.mdfGetOutermostPackage().getMdfScopeHandler()
                .execWithDisabledScope()) {
            markSubtreeAsInScope(mdfObject, visitor);
        } catch (Exception ex) {
            // Checked exceptions from closing the scope guard are wrapped, so callers only see
            // unchecked exceptions.
            throw new RuntimeException(ex);
        }
    }

    /**
     * Marks the element and its composite subtree in scope and makes every non-composite neighbour
     * at least boundary; a neighbour that is a type also pulls its children and types into the
     * boundary.
     */
    private static void markSubtreeAsInScope(final MDFObject mdfObject, final IScopeChangeVisitor visitor) {
        markAsInScope(mdfObject);
        notifyScopeChange(visitor, mdfObject, true);

        Iterator<MDFInternalReference> itIntRef = ((MDFObjectImpl) mdfObject)
                .mdfCreateInternalReferenceIterator(EnumSet.of(MDFReferenceIteratorKind.ALL));
        while (itIntRef.hasNext()) {
            MDFInternalReference ref = itIntRef.next();

            /*
             * Descend into the tree of the model element. That is, descend into all
             * associations except to_target_is_composite.
             */
            if (ref.getRelationInfo().isToTargetIsComposite()) {
                continue;
            }

            for (Object trg : ref) {
                if (trg instanceof Scopable) {

                    Scopable scopable = (Scopable) trg;
                    if (ref.getRelationInfo().isToSourceIsComposite()) {
                        // The model element is still in the tree -> go down.
                        markSubtreeAsInScope((MDFObject) trg, visitor);
                    } else {
                        // Ensure that the model element at the other end of the
                        // association is at least marked as boundary.
                        if (!scopable.isInScope()) {
                            scopable.setInScopeBoundary(true);
                            notifyBoundaryChange(visitor, scopable, true);

                            if (ref.getRelationInfo().isToTargetIsTypeOf()) {
                                // The model element at the other end of the association
                                // is a type.
                                // Set children and types to at least boundary.
                                setChildrenAndTypeOfsAsBoundary(trg, false, visitor);
                            }
                        }
                    }
                } else if (trg instanceof AbstractMDFObjectProxy) {
                    // Set the scope flags so that the context of the proxy is
                    // represented correctly. That is, set the in-scope flag if
                    // associated to an in-scope element; set the boundary flag
                    // if any in-scope element in the type hierarchy is
                    // associated and the element itself does not have an
                    // in-scope association.
                    updateProxyScopeState(mdfObject, trg, ref.getRelationInfo(), visitor);
                }
            }
        }
    }

    /**
     * Marks obj, its composite children and its types as boundary. With markAsOutOfScope true, the
     * in-scope flag is also cleared, but only along composite links; types reached through a
     * type-of link keep their in-scope flag.
     */
    public static void setChildrenAndTypeOfsAsBoundary(final Object obj, final boolean markAsOutOfScope,
            final IScopeChangeVisitor visitor) {

        // A fresh visited set per call, so elements reached along two paths, or through a cycle,
        // are handled only once.
        setBoundaryRecursive(obj, markAsOutOfScope, new HashSet<Object>(), visitor);
    }

    private static void setBoundaryRecursive(final Object obj, final boolean markAsOutOfScope,
            final Set<Object> markedObjects, final IScopeChangeVisitor visitor) {
        // Prevent endless loops: guarantee that no element is handled twice
        if (markedObjects.contains(obj))
            return;

        // Added before descending, so a cycle leading back to obj stops at the check above.
        markedObjects.add(obj);

        if (obj instanceof MDFObject) {
            Scopable scopable = (Scopable) obj;
            if (markAsOutOfScope) {
                scopable.setInScope(false);
                scopable.setInScopeBoundary(true);
                notifyScopeChange(visitor, scopable, false);
                notifyBoundaryChange(visitor, scopable, true);
            } else if (!scopable.isInScope()) {
                scopable.setInScopeBoundary(true);
                notifyBoundaryChange(visitor, scopable, true);
            }
        } else if (obj instanceof AbstractMDFObjectProxy) {
            AbstractMDFObjectProxy prox = (AbstractMDFObjectProxy) obj;
            if (markAsOutOfScope) {
                prox.setInScope(false);
                prox.setInScopeBoundary(true);
                notifyScopeChange(visitor, prox, false);
                notifyBoundaryChange(visitor, prox, true);
            } else if (!prox.isInScope()) {
                prox.setInScopeBoundary(true);
                notifyBoundaryChange(visitor, prox, true);
            }

            // no instanceof relations from proxies
            return;
        }
        Iterator<MDFInternalReference> itRef = ((MDFObjectImpl) obj)
                .mdfCreateInternalReferenceIterator(EnumSet.of(
                        MDFReferenceIteratorKind.COMPOSITE_CHILDREN, MDFReferenceIteratorKind.TYPE_OF));

        while (itRef.hasNext()) {
            MDFInternalReference aref = itRef.next();

            // Out-of-scope marking only passes down non-type-of links; a type reached here keeps
            // its in-scope flag and is only made boundary. E.g. parent -> child (composite) ->
            // type (type-of): the child loses scope, the type does not.
            boolean markAsNotInScope = markAsOutOfScope ? !aref.getRelationInfo().isToTargetIsTypeOf()
                    : false;

            Iterator<Object> itObj = aref.iterator();
            while (itObj.hasNext()) {
                Object nextObj = itObj.next();
                setBoundaryRecursive(nextObj, markAsNotInScope, markedObjects, visitor);
            }
        }
    }

    /**
     * Sets the flags of a proxy met while walking from context. A composite child proxy copies the
     * state of context; any other proxy gets at most the boundary flag, or is marked as having an
     * unknown scope state.
     */
    private static void updateProxyScopeState(MDFObject context, Object proxy, MDFRelationInfo relationInfo,
            IScopeChangeVisitor visitor) {
        // Proxies that are not MDFObjectProxy and proxies standing for the composite parent are
        // left unchanged.
        if (!(proxy instanceof MDFObjectProxy) || relationInfo.isToTargetIsComposite()) {
            // Only proxies that are not the composite parent are handled
            return;
        }

        MDFObjectProxy proxyElement = (MDFObjectProxy) proxy;

        // A composite child proxy takes over the scope state of its context.
        if (relationInfo.isToSourceIsComposite()) {
            // The proxy gets the boundary flag only when the boundary of context comes from its
            // type tree, not from a plain association.
            boolean e_proxyInScope = ((Scopable) context).isInScope();
            boolean e_proxyBoundary = ((Scopable) context).isInScopeBoundary()
                    && isArtifactInBoundaryBecauseOfTypeTree(context);

            proxyElement.setInScope(e_proxyInScope);
            proxyElement.setInScopeBoundary(e_proxyBoundary);
            notifyScopeChange(visitor, proxyElement, e_proxyInScope);
            notifyBoundaryChange(visitor, proxyElement, e_proxyBoundary);

        } else {
            // An in-scope proxy keeps its state; only proxies that are not in scope are
            // recalculated.
            if (proxyElement.isInScope()) {
                // Nothing to do, in scope overrules the hierarchy state
            } else {
                boolean e_proxyBoundary = false;
                if (((Scopable) context).isInScope()) {
                    e_proxyBoundary = true;

                } else if (((Scopable) context).isInScopeBoundary()
                        && relationInfo.isToTargetIsTypeOf()
                        && isArtifactInBoundaryBecauseOfTypeTree(context)) {
                    e_proxyBoundary = true;
                }
                // The visitor is told before the flag is set, and is told about removal even when
                // the proxy had no boundary flag before.
                notifyBoundaryChange(visitor, proxyElement, e_proxyBoundary);

                // Set the boundary flag; otherwise the scope state is unknown
                if (e_proxyBoundary) {
                    // Set boundary element
                    proxyElement.setInScopeBoundary(e_proxyBoundary);
                } else {
                    // no in-scope context -> scope state unknown
                    proxyElement.setInScopeBoundary(false);
                    // Without an in-scope context the real state of the proxy cannot be worked out
                    // here, so it is marked unknown rather than out of scope.
                    proxyElement.setUnknownScopeState(true);
                }
            }
        }
    }

    /**
     * Does nothing when visitor is null, so every caller may pass null.
     */
    private static void notifyScopeChange(final IScopeChangeVisitor visitor, final Object obj,
            final boolean inScope) {
        if (visitor != null) {
            if (inScope) {
                visitor.addedToScope(obj);
            } else {
                visitor.removedFromScope(obj);
            }
        }
    }

    private static void notifyBoundaryChange(final IScopeChangeVisitor visitor, final Object obj,
            final boolean inBoundary) {
        if (visitor != null) {
            if (inBoundary) {
                visitor.addedToScopeBoundary(obj);
            } else {
                visitor.removeFromBoundary(obj);
            }
        }
    }

    /**
     * Sets the boundary flag only on elements that are not in scope, so an in-scope element is
     * never demoted; objects of any other type are ignored.
     */
    public static void markAsInBoundaryIfApplicable(Object object, IScopeChangeVisitor visitor) {
        if (object instanceof Scopable) {
            Scopable scopable = (Scopable) object;
            if (!scopable.isInScope()) {
                scopable.setInScopeBoundary(true);
                notifyBoundaryChange(visitor, object, true);
            }
        } else if (object instanceof AbstractMDFObjectProxy) {
            AbstractMDFObjectProxy scopable = (AbstractMDFObjectProxy) object;
            if (!scopable.isInScope()) {
                scopable.setInScopeBoundary(true);
                notifyBoundaryChange(visitor, object, true);
            }
        }
    }

    /**
     * Checks whether the in-scope flag is set for a given MDF object.
     *
     * @param mdfObject
     *            The MDF object whose in-scope flag should be retrieved.
     * @return <tt>true</tt> if the in-scope flag isSet to <tt>true</tt>.
     *
     * @throws MDFRuntimeException
     *             If the given object hasn't a scope flag.
     */
    public static boolean isInScopeFlagSet(final Object mdfObject) {
        // Scopable is checked first, so an object that is both Scopable and a proxy is read
        // through Scopable.
        if (mdfObject instanceof Scopable) {
            return ((Scopable) mdfObject).isInScope();
        }

        if (mdfObject instanceof AbstractMDFObjectProxy) {
            return ((AbstractMDFObjectProxy) mdfObject).isInScope();
        }

        throw new MDFRuntimeException("Object has no scope state!");
    }

    /**
     * Unlike isInScopeFlagSet, this returns false rather than throwing for objects that are not
     * Scopable, proxies included.
     */
    public static boolean isInScopeOrOutOfScopeNavigableFlagSet(Object mdfObject) {
        if (mdfObject instanceof Scopable) {
            Scopable scopable = (Scopable) mdfObject;
            if (scopable.isInScope() || scopable.isOutOfScopeNavigable()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks whether the in-scope boundary flag is set for a given MDF object.
     *
     * @param mdfObject
     *            The MDF object whose in-scope boundary flag should be retrieved.
     * @return <tt>true</tt> if the in-scope boundary flag isSet to <tt>true</tt>.
     *
     * @throws MDFRuntimeException
     *             If the given object hasn't a scope flag.
     */
    public static boolean isInBoundaryFlagSet(final Object mdfObject) {
        if (mdfObject instanceof Scopable) {
            return ((Scopable) mdfObject).isInScopeBoundary();
        }

        if (mdfObject instanceof AbstractMDFObjectProxy) {
            return ((AbstractMDFObjectProxy) mdfObject).isInScopeBoundary();
        }

        throw new MDFRuntimeException("Object has no scope state!");
    }

    /**
     * Checks if a given mdfObject can be added the given scope.
     *
     * @param toBeAdded
     *            The object to be added.
     * @param scopeId
     *            The scope to check against; if <tt>null</tt>, the object must not be underneath the initial scope.
     * @return <tt>true</tt> if the object is a container root that is neither in the scope nor below an element of
     *         it.
     */
    public static boolean canBeAddedToScope(Object toBeAdded, String scopeId) {
        boolean canAdd = false;

        // Only container roots can be added; any other object, or null, gives false.
        if (toBeAdded instanceof MDFObject && ((MDFObject) toBeAdded).mdfIsMDFContainerRoot()) {
            if (scopeId != null) {
                Collection<MDFObject> elementsInScope = ((MDFObject) toBeAdded).mdfGetOutermostPackage()
                        .getMdfScopeHandler().getElementsInScope(scopeId);
                // if container is within the scope
                if (elementsInScope.contains(toBeAdded)) {
                    // A root already in the scope cannot be added a second time.
                    canAdd = false;
                } else {
                    // check if one of the ancestors is in scope
                    canAdd = true;
                    // The scope's element collection is scanned in full, so the cost grows with
                    // the size of the scope.
                    for (MDFObject objectInScope : elementsInScope) {
                        if (isAncestorOf(objectInScope, (MDFObject) toBeAdded)) {
                            canAdd = false;
                            break;
                        }
                    }
                }
            } else {
                canAdd = true;
                // Exclude elements underneath the initial scope
                if (isUnderInitialScope((MDFObject) toBeAdded)) {
                    canAdd = false;
                }
            }
        }

        return canAdd;
    }

    /*
     * Checks whether one of the parents of the object is part of the statically defined initial scope.
     */
    private static boolean isUnderInitialScope(MDFObject object) {
        // Without initial scope definitions nothing counts as being under the initial scope.
        Set<DefaultScopeDefinition> defaultScopeDefinitions = InitialScopeContentHelper
                .getInitialScopeXMIIDs();

        if (defaultScopeDefinitions == null) {
            return false;
        }

        final Set<String> scopeXmiIds = new HashSet<String>();
        for (DefaultScopeDefinition definition : defaultScopeDefinitions) {
            scopeXmiIds.add(definition.getXmiid());
        }

        // Check if element itself is an artefact of the inital scope
        if (scopeXmiIds.contains(object.getXMIID())) {
            return false;
        }

        final Collection<MDFObject> parents = MDFObjectUtil.getAllParents(object);

        // Check if element is underneath an artifact of the inital scope
        for (MDFObject parent : parents) {
            if (scopeXmiIds.contains(parent.getXMIID()))
                return true;
        }
        return false;
    }


    /**
     * Checks whether the <code>ancestor</code> is an ancestor of the other element.
     *
     * @param ancestor
     *            The ancestor in question.
     * @param descendant
     *            The object under test
     * @return <tt>true</tt> if the given <code>ancestor</code> is indeed an ancestor of <code>descendant</code>.
     */
    public static boolean isAncestorOf(MDFObject ancestor, MDFObject descendant) {
        // Walks the composite chain upward from the parent, so an element is never its own
        // ancestor. Comparison is by identity.
        boolean isAncestorOf = false;
        MDFObject nextParent = descendant.refImmediateComposite();
        while (nextParent != null) {
            if (ancestor == nextParent) {
                isAncestorOf = true;
                break;
            }
            nextParent = nextParent.refImmediateComposite();
        }
        return isAncestorOf;
    }

    /**
     * Checks if an object is outside the current scope, but has at least one scope element as a descendant.
     *
     * @param mdfObject
     *            The mdf object whose scope flag should be retrieved.
     * @return The out-of-scope-navigable property.
     */
    public static boolean isOutOfScopeNavigable(MDFObject mdfObject, Set<String> scopeXMIIDs) {
        boolean isOutOfScopeNavigable = false;

        IMDFScopeHandler scopeHandler = mdfObject.mdfGetOutermostPackage().getMdfScopeHandler();
        // When scope is inactive every element is treated as visible, so nothing needs the
        // navigable state.
        if (!scopeHandler.isScopeActive()) {
            // Nothing is out-of-navigation, when scope is inactive
            return false;
        }

        // Find association to scope
        Iterator<String> itXMIIDs = scopeXMIIDs.iterator();
        while (itXMIIDs.hasNext()) {
            String nextXMIID = itXMIIDs.next();
            MDFObject scopable = mdfObject.mdfGetOutermostPackage().getElementByXmiId(nextXMIID);
            if (scopable != null) {
                // If the objects is part of a subtree that is in-scope, then it is build out-of-scope-navigable
                boolean isAnAscendant = (isAncestorOf(mdfObject, scopable));

                if (isAnAscendant) {
                    return true; // One element was found that the object shall be navigable
                }
            }
        }

        return isOutOfScopeNavigable;
    }

    /**
     * Checks whether the <code>mdfObject</code> is a boundary element.
     * <P>
     * If a MDF object contains both a relation to a scope item and a relation to another model element which is not in
     * scope, then it forms a boundary.
     *
     * @param mdfObject
     *            The MDF object that should be tested.
     * @param scopeXMIIDs
     *            The XMI IDs of the scope artifacts.
     * @return <tt>true</tt> if the given <code>mdfObject</code> is a boundary object.
     */
    @SneakyThrows
    public static boolean isInScopeBoundary(MDFObject mdfObject, Set<String> scopeXMIIDs) {

        IMDFScopeHandler scopeHandler = mdfObject.mdfGetOutermostPackage().getMdfScopeHandler();
        if (!scopeHandler.isScopeActive()) {
            // Nothing is boundary, when scope inactive
            return false;
        }

        // An element that is in scope, directly or through a composite parent, is never boundary.
        if (isInScope(mdfObject, scopeXMIIDs)) {
            // Not boundary, when self within scope
            return false;
        }

        // Scope filtering is switched off, so associations to elements outside the scope are still
        // returned while searching for a scope link.
        try (MDFOutermostPackageImpl.MDFAutoCloseable c = scopeHandler.execWithDisabledScope()) {
            return hasAssociationInScope(mdfObject, scopeXMIIDs);
        }
    }

    /**
     * Boundary test: mdfObject is boundary when it has an association to an in-scope element, when
     * one of its instances can reach the scope, or when the type hierarchy of its parent can. A
     * single visited set is shared by all descents, so each element is checked at most once.
     */
    private static boolean hasAssociationInScope(MDFObject mdfObject, Set<String> scopeXMIIDs) {
        Set<MDFObject> visited = new HashSet<MDFObject>();
        Iterator<MDFReference> it = mdfObject.mdfCreateReferenceIterator(EnumSet
                .of(MDFReferenceIteratorKind.ALL_ASSOCIATIONS));

        while (it.hasNext()) {
            MDFReference ref = it.next();
            Iterator<MDFObject> objs = ref.iterator();
            while (objs.hasNext()) {
                MDFObject obj = objs.next();

                // Found an association to an in-scope element
                if (isInScope(obj, scopeXMIIDs)) {
                    // Part of boundary
                    return true;
                }

                // When this is a type relation, then descend into
                // hierarchy to detect associations to in-scope elements
                // that act as a context for the current mdfObject-
                if (ref.getRelationInfo().isToSourceIsTypeOf()) {
                    if (isReachableFromScope(obj, scopeXMIIDs, visited)) {
                        // Part of boundary
                        return true;
                    }
                }
            }
        }

        // Check the type hierarchy of the parent
        MDFObject parent = mdfObject.refImmediateComposite();
        if (parent != null) {
            if (isReachableFromScope(parent, scopeXMIIDs, visited)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Follows instance-of references and composite parents upward, looking for an element inside
     * the scope. The visited set stops cycles; an element met a second time gives false on that
     * path.
     */
    private static boolean isReachableFromScope(MDFObject mdfObject, Set<String> scopeXMIIDs,
            Set<MDFObject> visited) {
        boolean isReachableLinkeFromScope2 = false;

        if (visited.contains(mdfObject)) {
            return isReachableLinkeFromScope2;
        } else {
            visited.add(mdfObject);
        }

        // Only the instance-of relations are followed.
        Iterator<MDFReference> iter = mdfObject.mdfCreateReferenceIterator(EnumSet
                .of(MDFReferenceIteratorKind.INSTANCE_OF));
        while (iter.hasNext()) {
            MDFReference ref = iter.next();
            Iterator<MDFObject> itObj = ref.iterator();
            while (itObj.hasNext()) {
                MDFObject obj = itObj.next();

                // Hightest priority: There is association the scope directly
                if (isInScope(obj, scopeXMIIDs)) {
                    return true;
                }

                // Descend into references
                if (isReachableFromScope(obj, scopeXMIIDs, visited)) {
                    // Part of boundary
                    return true;
                }
            }
        }

        // The composite parent is checked after the instances, so a child takes part in the
        // reachability of its container.
        MDFObject parent = mdfObject.refImmediateComposite();
        if (parent != null) {
            if (isReachableFromScope(parent, scopeXMIIDs, visited)) {
                return true;
            }
        }

        return isReachableLinkeFromScope2;
    }

    /**
     * Checks whether an MDF objects itself is part of the scope or has at least one containment relation to a MDF
     * object in scope.
     *
     * @param mdfObject
     *            The object that should be tested.
     * @param scopeXMIIDs
     *            The XMI IDs of the scope artifacts.
     * @return <tt>true</tt> if the given <code>mdfObject</code> is contained in or itself part of the active scope.
     */
    public static boolean isInScope(MDFObject mdfObject, ActiveScopeRoots activeScopeRoots) {
        return isInScope(mdfObject, activeScopeRoots.getScopeRoots());
    }

    public static boolean isInScope(MDFObject mdfObject, Set<String> scopeXMIIDs) {
        // Starts with the element itself, so a scope artifact counts as in scope, and every
        // element below it does too.
        MDFObject nextParent = mdfObject;
        while (nextParent != null) {
            if (scopeXMIIDs.contains(nextParent.getXMIID())) {
                return true;
            }
            nextParent = nextParent.refImmediateComposite();
        }

        return false;
    }

    /**
     * Checks whether the <code>mdfObject</code> has a association to the scope. This method shall be used, when the
     * scope of an object to be in an undefined state, otherwise <code>isInScope</code> and
     * <code>isInBoundary</code> can be queried first.
     *
     * @param mdfObject
     *            The MDF object that should be tested.
     * @return <tt>true</tt> if the given <code>mdfObject</code> has a association to the active scope.
     */
    public static boolean hasAssociationToScope(MDFObject mdfObject) {
        boolean hasAssociationToScope = false;

        Iterator<MDFReference> itFields = mdfObject
                .mdfCreateReferenceIterator(MDFReferenceIteratorKind.SCOPE_REFERENCES_ENUM_SET);

        while (itFields.hasNext() && !hasAssociationToScope) {
            MDFReference ref = itFields.next();
            Iterator<MDFObject> itObj = ref.iterator();

            while (itObj.hasNext() && !hasAssociationToScope) {
                MDFObject obj = itObj.next();
                // The cast assumes every element returned by SCOPE_REFERENCES_ENUM_SET is
                // Scopable; any other element causes a ClassCastException.
                Scopable scopable = (Scopable) obj;

                // Highest-priority: When object is in scope, then the other is boundary
                if (scopable.isInScope()) {
                    return true;
                }

                // When boundary then check whether in scope in type
                // hierarchy
                if (ref.getRelationInfo().isToTargetIsTypeOf()) {
                    // The other end of the association is the type
                    if (scopable.isInScopeBoundary() && isArtifactInBoundaryBecauseOfTypeTree(obj)) {
                        return true;
                    }
                } else if (ref.getRelationInfo().isToTargetIsComposite()) {
                    // The other end of the association is the composite
                    if (scopable.isInScopeBoundary() && isArtifactInBoundaryBecauseOfTypeTree(obj)) {
                        return true;
                    }
                }
            }
        }

        return hasAssociationToScope;
    }

    /**
     * Marks all children and types of the given object as boundary.
     *
     * @param mdfObject
     *            The object to start marking from.
     * @param scopeChangeVisitor
     *            Visitor to be notified on all scope changes. May be <tt>null</tt>.
     */
    public static void markTreeAsInBoundaryIfApplicable(final MDFObject mdfObject,
            final IScopeChangeVisitor scopeChangeVisitor) {
        try (MDFOutermostPackageImpl.MDFAutoCloseable c = mdfObject.mdfGetOutermostPackage().getMdfScopeHandler()
                .execWithDisabledScope()) {

            setChildrenAndTypeOfsAsBoundary(mdfObject, false, scopeChangeVisitor);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Checks whether an object is boundary only because one of its in-scope children or types.
     *
     * @param mdfObject
     *            The Object that should be tested.
     * @return <tt>true</tt> if the given <code>mdfObject</code> is boundary only because one of its in-scope children.
     */
    public static boolean isArtifactInBoundaryBecauseOfTypeTree(MDFObject mdfObject) {
        Iterator<MDFReference> itFields = mdfObject
                .mdfCreateReferenceIterator(EnumSet.of(MDFReferenceIteratorKind.INSTANCE_OF));
        while (itFields.hasNext()) {
            MDFReference ref = itFields.next();

            Iterator<MDFObject> itObj = ref.iterator();
            while (itObj.hasNext()) {
                MDFObject obj = itObj.next();
                Scopable scopable = (Scopable) obj;
                // Only links where the other end is the instance are followed; other INSTANCE_OF
                // links are ignored.
                if (ref.getRelationInfo().isToSourceIsTypeOf()) {
                    // The other end of the association is the child; descend into.
                    if (scopable.isInScope()) {
                        // Not just boundary, really in scope
                        return true;
                    } else if (scopable.isInScopeBoundary() && isArtifactInBoundaryBecauseOfTypeTree(obj)) {
                        // Indirect boundary, still type in scope
                        return true;
                    }
                }
            }
        }

        MDFObject parent = mdfObject.refImmediateComposite();
        // The parent is only checked when it is boundary itself, so the climb stops at the first
        // parent that is not boundary.
        if (parent != null && ((Scopable) parent).isInScopeBoundary()) {
            if (isArtifactInBoundaryBecauseOfTypeTree(parent)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Updates the scope flags of two objects after a reference between them was added. Handles 'Added Case'.
     *
     * @param objectRelatedToItemWithChildren
     *            The object that got the new reference.
     * @param scopableObjects
     *            The referenced MDF object or proxy; nothing is done when it is <tt>null</tt>.
     * @param sourceIsRealizationEntity
     *            Indicates whether the flags of objectRelatedToItemWithChildren are synchronized with the flags of
     *            scopableObjects.
     * @param targetIsRealizationEntity
     *            Indicates whether the flags of scopableObjects are synchronized with the flags of
     *            objectRelatedToItemWithChildren.
     * @param oppositeIsScopable
     *            Indicates whether the whole tree of scopableObjects is marked as boundary.
     * @param demandedElementIsScopable
     *            Indicates whether the whole tree of objectRelatedToItemWithChildren is marked as boundary.
     */
    /**
     * Updates the scope flags after objectRelatedToItemWithChildren got the reference to scopableObjects: along a
     * composition the part takes the flags of the composite, otherwise the boundary flags are set.
     *
     * @param oppositeEndIsComposite
     *            scopableObjects is the composite of objectRelatedToItemWithChildren
     * @param thisEndIsComposite
     *            objectRelatedToItemWithChildren is the composite of scopableObjects
     */
    public static void updateScopeFlagAddedCase(IMDFScopeHandler scopeHandler, MDFObject objectRelatedToItemWithChildren,
            Object scopableObjects, boolean oppositeEndIsComposite, boolean thisEndIsComposite) {
        updateScopeFlagAddedCase(objectRelatedToItemWithChildren, scopableObjects, oppositeEndIsComposite, thisEndIsComposite,
                false, false);
    }

    public static void updateScopeFlagAddedCase(MDFObject objectRelatedToItemWithChildren, Object scopableObjects,
            boolean sourceIsRealizationEntity, boolean targetIsRealizationEntity, boolean oppositeIsScopable,
            boolean demandedElementIsScopable) {
        // Nothing to do without a referenced object
        if (scopableObjects == null) {
            return;
        }

        // Reset proxy elements unknownScopeState flag
        if (scopableObjects instanceof AbstractMDFObjectProxy) {
            ((AbstractMDFObjectProxy) scopableObjects).setUnknownScopeState(false);
        }

        // With a realization link the two objects must end up with the same state, so the flags
        // are copied rather than derived; targetIsRealizationEntity wins when both are set and
        // makes scopableObjects follow objectRelatedToItemWithChildren.
        if (sourceIsRealizationEntity || targetIsRealizationEntity) {
            /*
             * The demanded element is in scope, if the opposite objects is in and the demanded is directly in association
             * to the opposite's realization -> sync directly
             */

            Object syncedObject1 = null;
            Object syncedObject2 = null;
            if (targetIsRealizationEntity) {
                syncedObject1 = objectRelatedToItemWithChildren;
                syncedObject2 = scopableObjects;
            } else if (sourceIsRealizationEntity) {
                syncedObject1 = scopableObjects;
                syncedObject2 = objectRelatedToItemWithChildren;
            }

            syncScopeFlags(syncedObject1, syncedObject2);
        } else {
            Object referencedObject = scopableObjects;
            Object referencingObject = objectRelatedToItemWithChildren;

            // Check and correct scope state of demanded element
            boolean demandedObjectIsInScope = isInScopeFlagSet(referencingObject);
            boolean demandedObjectMightBeScopable = isInScopeFlagSet(referencedObject);
            // Exactly one of the two is in scope: the other one becomes boundary, and with the
            // ...IsScopable flag its whole tree does.
            if (demandedObjectMightBeScopable && !demandedObjectIsInScope) {
                // Set boundary, because the referenced object is in scope
                if (demandedElementIsScopable) {
                    // This cast assumes objectRelatedToItemWithChildren, which is declared as
                    // MDFObject, and it always is.
                    markTreeAsInBoundaryIfApplicable((MDFObject) referencingObject, null);
                } else {
                    markAsInBoundaryIfApplicable(referencingObject, null);
                }
            } else if (!demandedObjectMightBeScopable && demandedObjectIsInScope) {
                // Set boundary, because the referencing object is in scope
                if (oppositeIsScopable) {
                    if (referencedObject instanceof MDFObject) {
                        markTreeAsInBoundaryIfApplicable((MDFObject) referencedObject, null);
                    } else {
                        markAsInBoundaryIfApplicable(referencedObject, null);
                    }
                } else {
                    markAsInBoundaryIfApplicable(referencedObject, null);
                }
            } else // Correct state of boundary elements
            {
                boolean isScopableObjectBoundary = isInBoundaryFlagSet(referencedObject);
                boolean isScopableObjectIsPartOfBoundary = isInBoundaryFlagSet(referencingObject);
                if (isScopableObjectBoundary && !isScopableObjectIsPartOfBoundary) {
                    if (demandedElementIsScopable) {
                        if (referencedObject instanceof MDFObject
                                && isArtifactInBoundaryBecauseOfTypeTree((MDFObject) referencedObject)) {
                            // Referenced object is boundary because of its type tree
                            markTreeAsInBoundaryIfApplicable((MDFObject) referencingObject, null);
                        }
                    }
                } else if (!isScopableObjectBoundary && isScopableObjectIsPartOfBoundary) {
                    if (oppositeIsScopable) {
                        if (isArtifactInBoundaryBecauseOfTypeTree((MDFObject) referencingObject)) {
                            // Referencing object is boundary because of its type tree
                            if (referencedObject instanceof MDFObject) {
                                markTreeAsInBoundaryIfApplicable((MDFObject) referencedObject, null);
                            } else {
                                markAsInBoundaryIfApplicable(referencedObject, null);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Makes directObject follow the state of otherObject: in scope makes its tree in scope;
     * boundary from type tree makes it boundary; otherwise it is taken out of scope. A scope
     * artifact root keeps its in-scope flag.
     */
    private static void syncScopeFlags(Object otherObject, Object directObject) {
        boolean directObjectIsScope = isInScopeFlagSet(directObject);
        boolean directObjectIsBoundary = isInBoundaryFlagSet(directObject);
        boolean otherObjectIsScope = isInScopeFlagSet(otherObject);
        boolean otherObjectIsBoundary = isInBoundaryFlagSet(otherObject);
        // Computed before any change, so the checks below use the flags as they were when the
        // method was entered.
        boolean directIsRooted = isScopeArtifactRoot(directObject);

        if (otherObjectIsScope) {
            if (!directObjectIsScope) {
                if (directObject instanceof MDFObject) {
                    markTreeAsInScope((MDFObject) directObject);
                } else {
                    markAsInScope(directObject);
                }
            }
        } else if (!otherObjectIsScope) {
            if (otherObjectIsBoundary && otherObject instanceof MDFObject
                    && isArtifactInBoundaryBecauseOfTypeTree((MDFObject) otherObject)) {
                // The other object is boundary because of its type tree -> the
                // direct object and its tree become boundary too.
                if (directObject instanceof MDFObject) {
                    markTreeAsInBoundaryIfApplicable((MDFObject) directObject, null);
                } else {
                    markAsInBoundaryIfApplicable(directObject, null);
                }
            } else {
                // Simply remove from scope
                if (directObjectIsScope && !directIsRooted) {
                    if (directObject instanceof MDFObject) {
                        markTreeAsNotInScope((MDFObject) directObject, null);
                    } else {
                        markAsNotInScope(directObject);
                    }
                } else if (directObjectIsBoundary) {
                    if (directObject instanceof MDFObject) {
                        markTreeAsNotInScope((MDFObject) directObject, null);
                    }
                }
            }
        }
    }

    /**
     * Only MDFObjects can be artifact roots of the active scope; proxies and other objects never
     * are.
     */
    private static boolean isScopeArtifactRoot(Object direct) {
        if (direct instanceof MDFObject) {
            MDFObject obj = (MDFObject) direct;
            IMDFScopeHandler scopeHandler = obj.mdfGetOutermostPackage().getMdfScopeHandler();
            return scopeHandler.isArtifactRootOfActiveScope(((MDFObject) direct).getXMIID());
        } else {
            return false;
        }
    }

    /**
     * Returns the given elements that are in scope and not boundary.
     */
    public static Collection<RefObject> filterOutBoundary(Collection<RefObject> contexts) {
        // A set is used so that a context passed more than once shows up only once in the result.
        Collection<RefObject> result = new HashSet<RefObject>();
        // we need a set for distinct values
        Iterator<RefObject> iterator = contexts.iterator();
        while (iterator.hasNext()) {
            // Assumes every RefObject passed in is an MDFObject; anything else causes a
            // ClassCastException.
            MDFObject oppContext = (MDFObject) iterator.next();
            if (oppContext.mdfIsInScope() && !oppContext.mdfIsInScopeBoundary()) {
                result.add(oppContext);
            }
        }
        return result;
    }

    /**
     * Adds all given elements that are not in scope to the active scope.
     *
     * @param possibleRoots
     *            A list of elements that should be added.
     * @param monitor
     *            The progress monitor.
     * @return An OK status with the value <tt>false</tt>.
     */
    public static IResultStatus<Boolean> handleArtifactsOutOfScope(Collection<MDFObject> possibleRoots,
            IProgressMonitor monitor) {

        // The value returned is false on every path, whether elements were added or not.
        if (possibleRoots.isEmpty()) {
            return new ResultStatus<Boolean>(Status.OK_STATUS, false);
        }

        // Get the scope handler of the first element
        MDFObject scopeObject = possibleRoots.iterator().next();
        // Every element is assumed to share the outermost package of the first, since only its
        // scope handler is used.
        IMDFScopeHandler scopeHandler = scopeObject.mdfGetOutermostPackage().getMdfScopeHandler();
        if (!scopeHandler.isScopeActive()) {
            return new ResultStatus<Boolean>(Status.OK_STATUS, false);
        }

        for (MDFObject possibleRoot : possibleRoots) {
            if (!(possibleRoot).mdfIsInScope()) {
                // Each root is added separately, so a root that was already pulled in by an
                // earlier one is skipped by the mdfIsInScope check.
                scopeHandler.addToActiveScope(Collections.singleton(possibleRoot),
                        true,
                        true,
                        monitor);
            }
        }

        return new ResultStatus<Boolean>(Status.OK_STATUS, false);
    }

    /**
     * Climbs from mdfObject and returns the highest ancestor that is not in scope, not boundary
     * and not navigable out of scope; this is mdfObject itself when its parent already has one of
     * those states or is missing.
     */
    public static MDFObject findParentNotInScope(MDFObject mdfObject) {
        Object nextParent = mdfObject;
        Object lastParent = nextParent;
        while (nextParent != null) {
            nextParent = ((MDFObject) nextParent).refImmediateComposite();
            if (nextParent == null || ((Scopable) nextParent).isInScope()
                    || ((Scopable) nextParent).isInScopeBoundary()
                    || ((Scopable) nextParent).isOutOfScopeNavigable()) {
                return (MDFObject) lastParent;
            }
            lastParent = nextParent;
        }
        return (MDFObject) lastParent;
    }
}
