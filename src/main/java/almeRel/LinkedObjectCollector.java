package almeRel;

import com.elredor.generalStore.utilities.mofmodel.MDFAccessUtility;
import com.elredor.generalStore.utilities.mofmodel.MDFAccessUtility.Lock;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.jmi.reflect.RefObject;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Collects all the MDF Objects that are related to a given collection of MDF Objects
 *
 */
public class LinkedObjectCollector {

    /**
     * Returns the given MDF Objects together with their immediate composite parents,
     * as far as they are available for transfer.
     *
     * @param objects - the given collection of objects
     * @return a list containing the given objects and their immediate composite parents
     */
    public static List<RefObject> collectWithComposites(Collection<RefObject> objects) {
        // A HashSet drops duplicates, so the returned list has no repeats, but its order does not
        // follow the input order.
        Collection<MDFObject> result = new HashSet<MDFObject>();
        for (RefObject obj : objects) {
            if (isAvailableForTransfer(obj)) {
                if (!result.contains(obj)) {
                    result.add((MDFObject) obj);
                }
            }
            // The composite parent is considered even when obj itself is not available for
            // transfer. Every element must therefore be a non-null MDFObject.
            addImmediateComposite(result, (MDFObject) obj);
        }
        return new ArrayList<RefObject>(result);
    }

    /**
     * Returns the given MDF Objects together with their immediate composite parents and the objects
     * they reference with a TARGET lock.
     *
     * @param objects - the Given collections of MDF Objects
     * @return a list containing all the objects linked to the objects in the given collection
     */
    @Deprecated
    public static List<RefObject> collectWithReferences(Collection<MDFObject> objects) {
        Collection<MDFObject> result = new HashSet<MDFObject>();
        // This set receives the targets locked as TARGET_SHARED. It is never read here and is
        // discarded when the method returns.
        HashSet<MDFObject> alreadyLookedAt = new HashSet<MDFObject>();
        for (RefObject refObj : objects) {
            MDFObject obj = (MDFObject) refObj;
            if (isAvailableForTransfer(refObj) && !result.contains(obj)) {
                result.add(obj);
            }
            addImmediateComposite(result, obj);
            // Only one level is followed: targets added to result are not inspected for their own
            // references.
            collectReferenced(result, alreadyLookedAt, obj, true);
        }
        return new ArrayList<RefObject>(result);
    }

    /**
     * Adds the given objects that are available for transfer to result and collects the objects
     * directly referenced by each given object: targets locked as TARGET go to result, targets
     * locked as TARGET_SHARED go to queried.
     *
     * @param objects .. given elements
     * @param result  .. and the outcome is put here
     * @param queried .. receives the shared targets
     */
    public static void collectClosure(Collection<MDFObject> objects, Collection<MDFObject> result, Collection<MDFObject> queried) {
        for (MDFObject linkedTarget : objects) {
            if (isAvailableForTransfer(linkedTarget) && !result.contains(linkedTarget)) {
                result.add(linkedTarget);
            }
            // Targets locked as TARGET go into result without the isAvailableForTransfer check
            // applied to the given objects.
            collectReferenced(result, queried, linkedTarget, true);
        }
    }

    /**
     * Collects the objects directly referenced by a single object. The collections are not
     * cleared before the operation. This allows sequential operations.
     *
     * @param result                - receives the referenced objects locked as TARGET
     * @param alreadyLookedAt       - receives the referenced objects locked as TARGET_SHARED
     * @param obj                   - the object whose references are inspected
     * @param anythingButComposites - not evaluated
     */
    private static void collectReferenced(Collection<MDFObject> result, Collection<MDFObject> alreadyLookedAt, MDFObject obj, boolean anythingButComposites) {
        // For a null or removed object nothing is added to either collection.
        if (obj == null || obj.refIsRemoved()) {
            return;
        }
        // get all refs and target
        Map<String, Object> refs = new HashMap<String, Object>();
        // The keys are full feature names. They are shortened below because the lock lookup works
        // on short role names.
        obj.mdfGetReferences(refs);

        for (Map.Entry<String, Object> oneReference : refs.entrySet()) {
            Object value = oneReference.getValue();
            if (value == null) {
                continue;
            }
            String roleName = MDFObjectUtil.shortenName(oneReference.getKey());
            if (value instanceof MDFObject) {
                MDFObject target = (MDFObject) value;
                EnumSet<Lock> lock = MDFAccessUtility.getLocksByRelationName(obj, target, roleName);
                // TARGET takes precedence when both locks are present. A target with neither lock
                // is ignored.
                if (lock.contains(Lock.TARGET)) {
                    result.add(target);
                } else if (lock.contains(Lock.TARGET_SHARED)) {
                    alreadyLookedAt.add(target);
                }
            } else if (value instanceof Collection) {
                Collection src = (Collection) value;

                for (Iterator<?> iter = src.iterator(); iter.hasNext(); ) {
                    // Every element of a collection-valued reference is cast to MDFObject, so any
                    // other element type throws ClassCastException.
                    MDFObject target = (MDFObject) iter.next();
                    EnumSet<Lock> lock = MDFAccessUtility.getLocksByRelationName(obj, target, roleName);
                    if (lock.contains(Lock.TARGET)) {
                        result.add(target);
                    } else if (lock.contains(Lock.TARGET_SHARED)) {
                        alreadyLookedAt.add(target);
                    }
                }
            }
        }
    }

    private static void addImmediateComposite(Collection<MDFObject> result, MDFObject obj) {
        MDFObject iCParent = obj.refImmediateComposite();
        // The parent is null for an object without a composite, and nothing is added then.
        if (iCParent != null && isAvailableForTransfer(iCParent) && !result.contains(iCParent)) {
            result.add(iCParent);
        }
    }

    /**
     * True only for an object that is neither removed, nor new, nor locked by the current user.
     */
    public static boolean isAvailableForTransfer(RefObject refObj) {
        return !(refObj.refIsRemoved() || refObj.refIsNewObject() || refObj.refIsLockedByCurrentUser());
    }

    /**
     * Resolves the linked objects for the given relation without a reference object.
     *
     * @param sourceObject  - the source object of the relation
     * @param attributeName - the relation name.
     * @return a list containing the sourceObject if it is locked as SOURCE, else an empty list
     */
    public static List<RefObject> getLinkedObjects(MDFObject sourceObject, String attributeName) {
        // With the empty list the locks come from getLocksForObject. A TARGET lock then adds
        // nothing, because there are no reference objects.
        return resolveLinkedObjects(sourceObject, new ArrayList<MDFObject>(), attributeName);
    }


    /**
     * @param sourceObject
     * @param refArgAskedFor
     * @param attributeName
     * @return the linked objects for the relation between sourceObject and refArgAskedFor, using the given attributeName as a relation.
     * <p>
     * if refArgAskedFor is null, then the search of LinkedObjects is performed without taking any reference object into
     * consideration.
     */
    public static List<RefObject> getLinkedObjectsTo(MDFObject sourceObject, MDFObject refArgAskedFor, String attributeName) {

        List<MDFObject> objectsToConformWith = new ArrayList<MDFObject>();
        if (refArgAskedFor != null) {
            objectsToConformWith.add(refArgAskedFor);
        }
        return resolveLinkedObjects(sourceObject, objectsToConformWith, attributeName);

    }

    /**
     * @param sourceObject
     * @param referenceObjects
     * @param attributeName
     * @return a list that contains the given sourceObject if the relation locks it as SOURCE and all the objects
     * in referenceObjects if the relation locks them as TARGET.
     * <p>
     * The locks are determined against the first of the referenceObjects. If referenceObjects is an empty list,
     * then the locks are determined for the sourceObject alone.
     */
    public static List<RefObject> resolveLinkedObjects(MDFObject sourceObject, List<MDFObject> referenceObjects, String attributeName) {

        List<RefObject> results = new ArrayList<RefObject>();

        EnumSet<Lock> handling;
        // Only the first reference object decides the locks, but a TARGET lock adds all of them at
        // line 203.
        if (!referenceObjects.isEmpty()) {
            handling = MDFAccessUtility.getLocksByRelationName(sourceObject, referenceObjects.get(0), attributeName);
        } else {
            handling = MDFAccessUtility.getLocksForObject(sourceObject, attributeName);
        }

        // differentiate cases

        if (handling.contains(Lock.SOURCE)) {
            results.add(sourceObject);
        }
        if (handling.contains(Lock.TARGET)) {
            results.addAll(referenceObjects);
        }

        return results;
    }

}
