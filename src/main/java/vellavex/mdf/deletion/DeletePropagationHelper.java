/*
 * Computes the set of model objects that must be deleted along with a given object, and offers it
 * as an OSGi IMDFDeletion service. collectObjectsToDelete walks depth-first from the start object
 * and follows three paths. References whose relation info carries the composite flag are always
 * added. Associated objects are added when losing the link would break the lower multiplicity of
 * the opposite end. Every registered IDeletionPropagator service may add further objects. Write
 * access is checked along the way, and a denial returns an error status holding what was collected
 * so far. The public methods wrap this walk: one throws on failure, one sorts roots into deletable
 * and protected sets, and the collection variants add reuses and propagator-supplied extras.
 */
package vellavex.mdf.deletion;

import vellavex.log.Log;
import vellavex.mdf.MDFActivator;
import vellavex.mdf.exception.DeletionPropagationFailedException;
import vellavex.utilities.collections.Ref;
import vellavex.utilities.status.IResultStatus;
import vellavex.utilities.status.ResultStatus;

import com.elredor.generalStore.model.GIllegalModelAccessException;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.Callable;

import javax.jmi.model.AggregationKind;
import javax.jmi.model.AggregationKindEnum;
import javax.jmi.model.AssociationEnd;
import javax.jmi.model.MultiplicityType;
import javax.jmi.reflect.RefObject;

import almeRel.AssociationEndLookup;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.component.annotations.Component;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import ru.jallezo.mdf.impl.MDFRelationInfo;

/**
 * Registered under IMDFDeletion; getInstance fetches the same service back from the registry and
 * casts it to this class.
 */
@Component(service = IMDFDeletion.class)
public class DeletePropagationHelper implements IMDFDeletion {

    /**
     * Collects the given object, its composed objects and all objects the deletion propagates to.
     * On failure the status holds the objects collected so far, starting with the given object.
     */
    private IResultStatus<Set<MDFObject>> collectObjectsToDelete(MDFObject object, IProgressMonitor monitor) {

        // Insertion order keeps the start object first, and gatherObjectsToDelete relies on that
        // when it takes iterator().next() to name the failing object.
        Set<MDFObject> objectsToDelete = new LinkedHashSet<MDFObject>();
        // A null or already removed object yields an OK status with an empty set, so the caller
        // gets nothing to delete instead of an error.
        if (object == null || object.refIsRemoved()) {
            // TODO: log this?
            return ResultStatus.createOK(objectsToDelete);
        }

        // Added before the write check, so an error status also carries the start object as its
        // first element.
        objectsToDelete.add(object);

        // do only run if we have the right to edit it, else we stop directly
        if(!object.hasWriteAccess()) {
            // Propagator services have not been acquired yet, so this early return has nothing to
            // release.
            return ResultStatus.createError(DeletionPropagationFailedException.getExceptionMessage(), objectsToDelete, IStatus.ERROR);
        }

        // Acquires service objects; the error returns and the normal end below call
        // releaseDeletionPropagators to balance this acquisition.
        final Set<IDeletionPropagator> deletionPropagators = getDeletionPropagators();

        // Reused for each popped object and cleared before each fill; it is final so the anonymous
        // Callable can read it.
        final Map<String, Object> references = new LinkedHashMap<String, Object>();

        // Depth-first worklist; visited is consulted only for associated objects and propagator
        // results, not for composite children.
        final Stack<MDFObject> stack = new Stack<MDFObject>();
        stack.push(object);

        final Set<MDFObject> visited = new HashSet<MDFObject>();

        while (!stack.isEmpty()) {
            final MDFObject current = stack.pop();
            references.clear();
            // Fills the map with reference name to value, where a value is either a single object
            // or a collection, as the branches below expect.
            current.mdfGetReferences(references);

            visited.add(current);

            // Non-composite references are only recorded here and judged after the Callable
            // returns, by their opposite association end.
            Map<String, Object> associationValues = new LinkedHashMap<String, Object>();

            final MDFOutermostPackageImpl impl = (MDFOutermostPackageImpl) current.mdfGetOutermostPackage();
            try {
                // References are read with authority management disabled, so reading does not fail
                // on restricted objects; write access is checked separately further down.
                impl.runAuthorityManagementDisabled(new Callable<Void>(){
                    @Override
                    public Void call() throws Exception {
                        for (Map.Entry<String, Object> entry1 : references.entrySet()) {
                            // The key is shortened only for the relation lookup; the full key is
                            // kept for associationValues and AssociationEndLookup.
                            MDFRelationInfo rel = current.mdfGetClass().mdfGetRelationInfo(MDFObjectUtil.shortenName(entry1.getKey()));
                            Object value = entry1.getValue();
                            if (value != null) {
                                // Values flagged as composite are added and pushed without a
                                // write-access check of their own.
                                if (rel.isToSourceIsComposite()) {
                                    if (value instanceof Collection) {
                                        @SuppressWarnings("unchecked")
                                        Collection<MDFObject> coll = (Collection<MDFObject>) value;
                                        for (MDFObject o : coll) {
                                            objectsToDelete.add(o);
                                            stack.push(o);
                                        }
                                    } else {
                                        objectsToDelete.add((MDFObject) value);
                                        stack.push((MDFObject) value);
                                    }
                                } else {
                                    // gather propagation / protection
                                    associationValues.put(entry1.getKey(), value);

                                }
                            }
                        }
                        return null;
                    }
                });
            } catch (GIllegalModelAccessException e) {
                // A model access violation while reading becomes a
                // DeletionPropagationFailedException naming the start object, not the current one.
                throw new DeletionPropagationFailedException(e, object);
            } catch (Exception e) {
                // Any other exception releases the propagator services before it is rethrown as a
                // RuntimeException.
                releaseDeletionPropagators();
                throw new RuntimeException("Exception caught where no exception should occur", e);
            }

            for (Map.Entry<String, Object> entry : associationValues.entrySet()) {
                String refName = entry.getKey();
                Object value = entry.getValue();

                AssociationEnd endDirect = AssociationEndLookup.getAssociationEnd(refName, current);
                // The opposite end describes how the referenced object relates back to current, so
                // its multiplicity decides whether that object survives losing the link.
                AssociationEnd end = MDFObjectUtil.getOppositeAssociationEnd(endDirect);

                AggregationKind kind = null;
                if (end != null) {
                    kind = end.getAggregation();
                }
                // Skipped when the opposite end is missing or is itself composite.
                if (!AggregationKindEnum.COMPOSITE.equals(kind) && end != null) { 

                    MultiplicityType multi = end.getMultiplicity();

                    int lowerMulti = multi.getLower();
                    // A lower bound of 0 means the referenced object may exist without this link.
                    // For example, opposite 0..* is skipped, while 1..1 goes on.
                    if (lowerMulti <= 0) {
                        continue;
                    }
                    
                    if (value instanceof Collection) {
                        @SuppressWarnings("unchecked")
                        Collection<MDFObject> coll = (Collection<MDFObject>) value;
                        for (MDFObject o : coll) {
                            if (!visited.contains(o)) {
                                // An upper bound of 1 means this is the object's only link, so its
                                // loss breaks the lower bound and the object is taken directly.
                                // Unbounded (-1) or larger bounds, such as 2..*, go through
                                // hasFewerRemainingLinks instead.
                                if (multi.getUpper() != -1 && multi.getUpper() <= 1) {
                                    // not -1 -> linke Seite protecten
                                    Set<RefObject> parents = MDFObjectUtil.getAllParents(o);
                                    // An object without write access is accepted only when the
                                    // start object is among its parents; otherwise the walk stops
                                    // and the error status returns the objects collected so far.
                                    if (!o.hasWriteAccess() && !parents.contains(object)) {
                                        releaseDeletionPropagators();
                                        return ResultStatus.createError(DeletionPropagationFailedException.getExceptionMessage(), objectsToDelete, IStatus.ERROR); 
                                    }
                                    stack.push(o);
                                    objectsToDelete.add(o);
                                } else if (hasFewerRemainingLinks(o, end.getName(), lowerMulti, objectsToDelete)) {
                                    Set<RefObject> parents = MDFObjectUtil.getAllParents(o);
                                    if (!o.hasWriteAccess() && !parents.contains(object)) {
                                        releaseDeletionPropagators();
                                        return ResultStatus.createError(DeletionPropagationFailedException.getExceptionMessage(), objectsToDelete, IStatus.ERROR);
                                    }
                                    stack.push(o);
                                    objectsToDelete.add(o);
                                }
                            }
                        }
                    } else if (value instanceof MDFObject) {
                        MDFObject o = (MDFObject) value;
                        if (!visited.contains(o)) {
                            if (multi.getUpper() != -1 && multi.getUpper() <= 1) {
                                Set<RefObject> parents = MDFObjectUtil.getAllParents(o);
                                if (!o.hasWriteAccess() && !parents.contains(object)) {
                                    releaseDeletionPropagators();
                                    return ResultStatus.createError(DeletionPropagationFailedException.getExceptionMessage(), objectsToDelete, IStatus.ERROR);
                                }
                                objectsToDelete.add(o);
                                stack.push(o);
                            } else if (hasFewerRemainingLinks(o, end.getName(), lowerMulti, objectsToDelete)) {
                                Set<RefObject> parents = MDFObjectUtil.getAllParents(o);
                                if (!o.hasWriteAccess() && !parents.contains(object)) {
                                    releaseDeletionPropagators();
                                    return ResultStatus.createError(DeletionPropagationFailedException.getExceptionMessage(), objectsToDelete, IStatus.ERROR);
                                }
                                objectsToDelete.add(o);
                                stack.push(o);
                            } 
                        }
                    }
                } 
            }
            // Each propagator is asked about every processed object, with the start object as
            // context. Its results need write access, with no parent exemption, unless they were
            // already visited.
            for (IDeletionPropagator p : deletionPropagators) {
                // A fresh NullProgressMonitor is passed, so the caller's monitor is not forwarded
                // to propagators.
                Set<MDFObject> tmpRet = p.propagateDeletion(current, object, new NullProgressMonitor());
                for (MDFObject o : tmpRet) {
                    if (!visited.contains(o)) {
                        if (!o.hasWriteAccess()) {
                            releaseDeletionPropagators();
                            return ResultStatus.createError(DeletionPropagationFailedException.getExceptionMessage(), objectsToDelete, IStatus.ERROR);
                        }
                        stack.push(o);
                        objectsToDelete.add(o);
                    }
                }
            }
        }
        // Normal exit; balances the acquisition made before the loop.
        releaseDeletionPropagators();

        return ResultStatus.createOK(objectsToDelete);
    }
    
    /**
     * In aktiven Bundles nach Delete Propagatoren suchen.
     * Achtung dieser Funktion braucht ein releaseDeletionPropagators() 
     */
    private static Set<IDeletionPropagator> getDeletionPropagators () {
        Set<IDeletionPropagator> deletionPropagators = new HashSet<IDeletionPropagator>();
        BundleContext bCtx = MDFActivator.getDefault().getBundle().getBundleContext();
        try {
            // A null filter returns every registered IDeletionPropagator reference; null or an
            // empty array gives an immutable empty set.
            ServiceReference refs[] = bCtx.getServiceReferences(IDeletionPropagator.class.getName(),
                    null);
            if (refs == null || refs.length == 0) {
                return Collections.emptySet();
            }
            for (ServiceReference currentRef :  refs) {
                // getService raises the service's use count, which releaseDeletionPropagators
                // lowers with ungetService.
                IDeletionPropagator prop = (IDeletionPropagator) bCtx.getService(currentRef);
                deletionPropagators.add(prop);
            }
        } catch (InvalidSyntaxException e) {
            // On a filter syntax error the exception is logged and the set gathered so far is
            // returned.
            Log.logException("failed to filter for metamodel", e); //$NON-NLS-1$
        }
        return deletionPropagators;
    };

    /**
     * Den ServiceReference freigeben, der von getDeletionPropagators gehalten wird.
     */
    private static void releaseDeletionPropagators () {
        BundleContext bCtx = MDFActivator.getDefault().getBundle().getBundleContext();
        try {
            // References are looked up again rather than reused, so ungetService is called for
            // each currently registered propagator reference.
            ServiceReference refs[] = bCtx.getServiceReferences(IDeletionPropagator.class.getName(),
                    null);
            if (refs == null || refs.length == 0) {
                return;
            }
            for (ServiceReference currentRef :  refs) {
                bCtx.ungetService(currentRef);
            }
        } catch (InvalidSyntaxException e) {
            Log.logException("failed to filter for metamodel", e); //$NON-NLS-1$
        }
    }
    
    /**
     * Returns true when fewer than limit of owner's links through relationName point to objects
     * outside collected, meaning the deletion would leave owner below its lower bound.
     */
    private boolean hasFewerRemainingLinks (final MDFObject owner, final String relationName, final int limit, final Set<MDFObject> collected) {
        // A removed owner answers false, so it is never added again.
        if (owner.refIsRemoved()) {
            // An object that is removed is also on the deletion list.
            // So if we follow an relation, that is removed in the delete propagation,
            // this counts as not left.
            return false;
        }
        try {
            Boolean returnValue = ((MDFOutermostPackageImpl) owner.mdfGetOutermostPackage()).runAuthorityManagementDisabled(new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    // Counts the links that survive the deletion.
                    int counter = 0; // number of objects not in collected
                    Object connection = owner.mdfGetValue(relationName);
                    if (connection instanceof Collection) {
                        @SuppressWarnings("unchecked")
                        Collection<MDFObject> connectionColl = (Collection<MDFObject>) connection;
                        for (MDFObject con : connectionColl) {
                            if (!collected.contains(con)) {
                                counter++;
                            }
                        }
                    } else if (connection instanceof MDFObject) {
                        if (!collected.contains(connection)) {
                            counter++;
                        }
                    }
                    // Example: limit 1 and every link already collected gives counter 0 < 1, so
                    // the method returns true.
                    if (counter < limit) {
                        return true;
                    }
                    return false;
                }
            });
            // Unboxes the Callable's result; the Callable itself only returns true or false.
            return (boolean) returnValue;
        } catch (Exception e) {
            throw new RuntimeException("Exception thrown were no exception should be trown", e); 
        }
    }

    /**
     * Extends the single-object walk with reuses when followReuses is set;
     * considerAutoCheckOutForDelete chooses how reuses are looked up.
     */
    public Collection<MDFObject> gatherObjectsToDelete(final MDFObject object, final boolean followReuses, final boolean considerAutoCheckOutForDelete,
            final IProgressMonitor monitor) {

        // Hints the database that the object's subtree is about to be traversed, before the walk
        // starts.
        object.mdfGetOutermostPackage().getDB().hintSubtreeTraverse(object);

        // 1. Imediate composite
        Set<MDFObject> returnValue = gatherObjectsToDelete(object, monitor);
        if (followReuses) { 

            // check if we must re initiate

            final Ref<Set<RefObject>> reuses = new Ref<Set<RefObject>>();

            Runnable callBack = null;

            // With the auto-checkout flag set, reuses are gathered only when the immediate
            // composite is reused; otherwise callBack stays null and no reuses are added.
            if (considerAutoCheckOutForDelete && object.refImmediateComposite() != null) {

                if (MDFObjectUtil.isReUsed(object.refImmediateComposite())) {
                    callBack = new Runnable() {
                        @Override public void run() {
                            @SuppressWarnings("unchecked")
                            Set<RefObject> reuseCols = MDFObjectUtil.getReusesOfObjectConsideringAutoCheckoutForDelete(object, false);
                            reuses.setValue(reuseCols);
                        }
                    };
                }
            } else if (!considerAutoCheckOutForDelete) {
                // re-initiate Follow reuses
                callBack = new Runnable() {
                    @Override public void run() {
                        Set<RefObject> reuseCols = MDFObjectUtil.getReUsesOfObject(object, false, considerAutoCheckOutForDelete);
                        reuses.setValue(reuseCols);
                    }
                };
            }

            // The callback runs with authority management disabled and stores its result in the
            // Ref read below.
            if (callBack != null) {
                ((MDFOutermostPackageImpl) object.mdfGetOutermostPackage()).runAuthorityManagementDisabled(callBack);

                // Every reuse must be writable before any is gathered; one failure throws for the
                // start object.
                for (RefObject o : reuses.getValue()) {
                    if (!((MDFObject) o).hasWriteAccess()) {
                        throw new DeletionPropagationFailedException(object);
                    }
                }

                // In die gleiche Liste packen
                for (RefObject o : reuses.getValue()) {
                    // Each reuse goes through the throwing overload, and its results are merged
                    // into the start object's result set.
                    Set<MDFObject> collAdd = gatherObjectsToDelete((MDFObject) o, monitor);
                    for (MDFObject ao : collAdd) {
                        returnValue.add(ao);
                    }
                }
            } 
        } 

        return returnValue;

    }
    
    /**
     * Use gatherObjectsToDelete(MDFObject object, IProgressMonitor monitor) instead.
     */
    @Deprecated
    public Set<MDFObject> gatherObjectsToDelete(final MDFObject object) {
        return gatherObjectsToDelete(object, new NullProgressMonitor());
    }

    @Override
    public Set<MDFObject> gatherObjectsToDelete(final MDFObject object, IProgressMonitor monitor) {
        // On failure the first element of the partial result is the start object, because it was
        // added first.
        IResultStatus<Set<MDFObject>> status = collectObjectsToDelete(object, monitor);
        if (!status.isOK()) {
            throw new DeletionPropagationFailedException(status.getResult().iterator().next());
        } else {
            return status.getResult();
        }
    }

    @Override
    public DeletionPropagationCollectionResult getDeletePropagationResult(Collection<? extends RefObject> config, IProgressMonitor monitor) {
        DeletionPropagationCollectionResult res = new DeletionPropagationCollectionResult();
        // A root already covered by an earlier root's result, whether deletable or protected, is
        // skipped and not walked again.
        for (RefObject o : config) {
            // if the object is already covered, skip it
            if (res.getDeletableElements().contains(o) || res.getAuthorityProtectedElements().contains(o)) {
                continue;
            }

            // Each element of config is cast to MDFObject.
            IResultStatus<Set<MDFObject>> objectsToDeleteStatus = collectObjectsToDelete((MDFObject) o, monitor);

            // On failure the whole partial set, start object included, is listed as protected,
            // including objects collected before the denial.
            if (!objectsToDeleteStatus.isOK()) {
                res.getAuthorityProtectedElements().addAll(objectsToDeleteStatus.getResult());
            } else {
                res.getDeletableElements().addAll(objectsToDeleteStatus.getResult());
            }

        }

        return res;
    }

    /**
     * Use gatherObjectsToDelete(Collection<? extends RefObject> collection, IProgressMonitor monitor) instead.
     */
    @Deprecated
    public Set<RefObject> gatherObjectsToDelete(final Collection<? extends RefObject> collection) {
        return gatherObjectsToDelete(collection, new NullProgressMonitor());
    }

    @Override
    public Set<RefObject> gatherObjectsToDelete(final Collection<? extends RefObject> collection, IProgressMonitor monitor) {
        // Unordered set; roots and their propagations are merged here.
        Set<RefObject> objectsToDelete = new HashSet<RefObject>();

        // collect regular objects
        for (RefObject o : collection) {
            // Roots already reached through an earlier root are skipped; reuses are not followed
            // here because followReuses is false.
            if (!objectsToDelete.contains(o)) {
                objectsToDelete.addAll(gatherObjectsToDelete((MDFObject) o, false, false, monitor));
            }
        }

        // check for implicit propagations
        objectsToDelete.addAll(gatherAdditionalObjectsToDelete(objectsToDelete, monitor));

        // Holds the input roots, their walks, and the additional objects and their walks.
        return objectsToDelete;
    }

    /**
     * Gather additional elements to delete through {@link IDeletionPropagator#getAdditionalElementsToDelete(Collection)}.
     * <p>
     * Also checks the returned additional elements for further elements to propagate deletion to.
     * @param collection the collection of elements to propagate the deletion from
     * @param monitor the monitor
     * @return the collection of additional elements to delete
     */
    public Set<RefObject> gatherAdditionalObjectsToDelete(final Collection<? extends RefObject> collection, final IProgressMonitor monitor) {
        Set<RefObject> objectsToDelete = new HashSet<RefObject>();

        // check for further modifications through propagator plugins
        Set<IDeletionPropagator> propagators = getDeletionPropagators();
        // Each propagator sees the whole input collection at once, not one object at a time.
        for (IDeletionPropagator prop : propagators) {
            objectsToDelete.addAll(prop.getAdditionalElementsToDelete(collection));   
        }

        // recheck all objects to delete for further implicit deletions from new deleted objects
        Set<RefObject> moreObjects = new HashSet<RefObject>(objectsToDelete);
        // Each additional object gets a full walk through the throwing overload, so a denied
        // object aborts the whole call.
        for (RefObject o : objectsToDelete) {
            moreObjects.addAll(gatherObjectsToDelete((MDFObject) o, monitor));
        }

        // Contains the additional objects and their propagations, but not the input collection
        // itself.
        return moreObjects;
    }

    /**
     * Cache for the deprecated getInstance lookup.
     */
    private static DeletePropagationHelper instance = null;

    /**
     * Lazily fetches the registered {@link IMDFDeletion} service.
     */
    @Deprecated
    public synchronized static DeletePropagationHelper getInstance() {
        // The first call fetches the service from the registry under the class lock; later calls
        // return the cached instance.
        if (instance == null) {
            BundleContext bCtx = MDFActivator.getDefault().getBundle().getBundleContext();
            ServiceReference ref = bCtx.getServiceReference(IMDFDeletion.class);
            instance = (DeletePropagationHelper) bCtx.getService(ref);
        }
        return instance;
    }

}
