/*
 * Moves a list of model objects under a new composite parent. canBePasted checks each object
 * against constraints, ancestry and movability and picks a child role name on the parent that
 * accepts it, storing it in childRoleName, which paste later reuses. paste detaches each object
 * from its current parent and adds it under the new one, while objects recorded in originalParents
 * go under a parent supplied by the constraints; afterwards the post actions run and the object
 * list is emptied. setConfig and setPostActions have to be called before canBePasted and paste to
 * take effect.
 */
package almeRel;

import vellavex.mdf.exception.InvisibleContextReuseException;
import vellavex.mdf.filesupport.IMDFFileManager;
import vellavex.utilities.caching.TempCacheRegistry;

import com.elredor.generalStore.model.transfer.GModelTransfer;
import com.elredor.generalStore.model.transfer.IGCopyMovePostActions;
import com.elredor.generalStore.model.transfer.IGModelTransferConstrains;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jmi.model.MofClass;
import javax.jmi.reflect.RefObject;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

import ru.jallezo.mdf.ext.MDFFile;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.MDFObjectImpl;

/**
 * Transfer object for moving GModelObjects (MDFObjects) to a new parent.
 *
 *
 */
public class MdfObjectTransfer implements GModelTransfer {
    /**
     * Cleared at the end of paste, so afterwards canBePasted returns false and later pastes move
     * nothing.
     */
    private List<MDFObject> objects;
    /**
     * Preferred role under the new parent, first taken from the first object's current composite
     * attribute and then overwritten by canBePasted with the role found for each checked object.
     */
    private String childRoleName;
    private IGModelTransferConstrains constraints = null;
    private IGCopyMovePostActions[] postActions = null;
    /**
     * Objects held here as keys are treated as propagated: canBePasted skips their checks and
     * paste moves them via reparentPropagated, using the mapped value as the former parent.
     */
    private Map<MDFObject, MDFObject> originalParents = new HashMap<MDFObject, MDFObject>();
    private boolean isImport = false;

    public MdfObjectTransfer(List<? extends RefObject> objects) {
        this(objects, false);
    }

    @SuppressWarnings("unchecked")
    public MdfObjectTransfer(List<? extends RefObject> objects, boolean linkFeature) {
        this.objects = toMdfObjects(objects, linkFeature);
        if (!objects.isEmpty()) {
            childRoleName = ((MDFObject) objects.get(0)).mdfGetImmediateCompositeAttribute();
        }
    }

    @SuppressWarnings("unchecked")
    private List<MDFObject> toMdfObjects(List<? extends RefObject> objects, boolean linkFeature) {
        List<MDFObject> mdfObjects = new ArrayList<MDFObject>();

        for (RefObject obj : objects) {
            mdfObjects.add((MDFObject) obj);
        }
        return mdfObjects;
    }

    /**
     * Checks, whether all objects can be pasted to the new parent
     *
     * @param parent new parent
     * @return true or false
     */
    @Override
    @SuppressWarnings("unchecked")
    public boolean canBePasted(MDFObject parent) {
        if (objects == null || (parent == null) || objects.isEmpty()) {
            return false;
        }
        for (MDFObject object : objects) {
            if (originalParents.containsKey(object)) {
                continue;
            }
            // no moves to constraints (if constraints are set)
            if (constraints != null && !constraints.isAllowedToMove(object, parent)) {
                return false;
            }
            // no moves to children or to the element itself
            if (MDFObjectUtil.isDescendant(parent, object) || object == parent) {
                return false;
            }
            // let's try to get a role name into the target
            childRoleName = findChildRoleName(object, childRoleName, parent);

            // if not found then refuse to paste
            if (childRoleName == null) {
                return false;
            }
            if (!MoveSupport.isMovable(object)) {
                return false;
            }

        }
        return true;
    }

    @SuppressWarnings("unchecked")
    private String findChildRoleName(MDFObject object, String roleName, MDFObject parent) {
        String result = null;

        // collect all possible roleNames
        MofClass mc = (MofClass) parent.refMetaObject();
        // A shared temporary cache maps a parent meta class to its child role names so repeated
        // lookups skip the metadata scan; without a registered cache the names are computed each
        // time.
        HashMap<MofClass, List<String>> cache = (HashMap<MofClass, List<String>>) TempCacheRegistry.getInstance().getCache("AVAILABLE_CHILDREN_ROLE_NAMES");
        List<String> posibbleRoleNames;
        if (cache != null) {
            posibbleRoleNames = cache.get(mc);
            if (posibbleRoleNames == null) {
                posibbleRoleNames = MDFObjectUtil.getAvailableChildrenRoleNames(mc);
                cache.put(mc, posibbleRoleNames);

            }
        } else {
            posibbleRoleNames = MDFObjectUtil.getAvailableChildrenRoleNames(mc);
        }
        if (constraints != null) {
            // Copies the list before removing exclusions so the cached list is not altered.
            posibbleRoleNames = new ArrayList<String>(posibbleRoleNames);
            posibbleRoleNames.removeAll(constraints.getRolenamesToExclude(object, parent));
        }

        // Keys are shortened so they match the short role names used in the candidate list.
        Map<String, Object> references = getShortReferenceMap(parent);

        // The preferred role is tried first; only if it does not fit are all candidates scanned.
        if (posibbleRoleNames.contains(roleName)) {
            result = chooseRoleName(object, roleName, parent, result, references);
        }
        if (result == null) {
            // chooseRoleName keeps the passed result when a role does not fit, so the last fitting
            // role in the list wins; e.g. with candidates a, b, c where a and c fit, c is
            // returned.
            for (String possibleRoleName : posibbleRoleNames) {
                result = chooseRoleName(object, possibleRoleName, parent, result, references);
            }
        }
        return result;
    }

    private Map<String, Object> getShortReferenceMap(MDFObject parent) {
        Map<String, Object> refs = new HashMap<String, Object>();
        ((MDFObjectImpl) parent).mdfGetReferencesInternal(refs);
        Map<String, Object> shortRefs = new HashMap<String, Object>();
        for (Map.Entry<String, Object> oneRef : refs.entrySet()) {
            shortRefs.put(MDFObjectUtil.shortenName(oneRef.getKey()), oneRef.getValue());
        }
        refs = shortRefs;
        return refs;
    }

    private String chooseRoleName(MDFObject object, String roleName, MDFObject parent, String result, Map<String, Object> refs) {
        Class<?> compositeClass = ((MDFObjectImpl) parent).mdfGetFeatureType(roleName);
        // A collection-valued feature accepts the object whenever its element type matches.
        if (Collection.class.isAssignableFrom(compositeClass)) {
            Class<?> elementType = ((MDFObjectImpl) parent).mdfGetFeatureElementType(roleName);
            if (elementType.isInstance(object)) {
                result = roleName;
            }
        } else if (refs.get(roleName) == null && compositeClass.isInstance(object)) {
            result = roleName;
        }
        return result;
    }

    /**
     * Insert the objects as child of the parent argument.
     *
     * @param parent         the parent under which to move all the objects.
     * @param monitor        a progress monitor for indicating the progress of the operation
     * @return true if successful
     */
    @Override
    public boolean paste(MDFObject parent, IProgressMonitor monitor) {
        // All paste overloads funnel into the four-argument paste; this one wraps the monitor in a
        // SubMonitor and passes an empty selection.
        return paste(parent, new ArrayList<MDFObject>(), SubMonitor.convert(monitor));
    }

    @Override
    public boolean paste(MDFObject parent) {
        return paste(parent, new ArrayList<MDFObject>());
    }

    @Override
    public boolean paste(MDFObject parent, Collection<MDFObject> selection) {
        return paste(parent, selection, new NullProgressMonitor());
    }

    /**
     * Insert the objects as child of the parent argument.
     *
     * @param parent  the parent under which to move all the objects.
     * @param monitor a progress monitor for indicating the progress of the operation
     * @return true if successful
     */
    @Override
    public boolean paste(MDFObject parent, Collection<MDFObject> selection, IProgressMonitor monitor) {
        if (objects == null || (parent == null)) {
            return false;
        }

        List<RefObject> changedElements = new ArrayList<RefObject>();

        for (MDFObject object : objects) {
            // Such an object aborts the whole paste with an exception; objects moved earlier in
            // the loop stay moved.
            if (MDFObjectUtil.hasInvisibleContextReuse(object)) {
                throw new InvisibleContextReuseException(object);
            }

            if (!originalParents.containsKey(object)) {
                moveUnderParent(parent, object, changedElements);
            } else {
                reparentPropagated(object, parent);
            }
        }
        boolean result = true;
        // Each non-null post action gets all objects and the collected old parents; AND-ing makes
        // the paste report false if any action fails, yet every action still runs.
        if (postActions != null) {
            for (IGCopyMovePostActions postActionsEntry : postActions) {
                if (postActionsEntry != null) {
                    result &= postActionsEntry.postMoveAction(objects, changedElements, isImport);
                }
            }
        }
        objects.clear();
        return result;
    }

    @Override
    public MDFObject checkForChangingParent(MDFObject element) {
        return element;
    }

    private void moveUnderParent(MDFObject parent, MDFObject object, List<RefObject> changedElements) {
        // remember the old parent as changed element;
        // nothing to move if the object already sits under the new parent
        MDFObject oldParent = object.refImmediateComposite();
        // The old parent is recorded before the same-parent check, so post actions also see
        // parents of objects that stay in place; contains keeps each parent once.
        if (!changedElements.contains(oldParent)) {
            changedElements.add(oldParent);
        }
        if (oldParent == parent) {
            return;
        }

        String roleName = object.mdfGetImmediateCompositeAttribute();

        // add to new parent under the same role name
        // as on its previous parent if it is allowed
        String newRoleName = childRoleName;
        // childRoleName must be non-null here, as set by the constructor or canBePasted. When the
        // object's current role differs, a fitting role is searched again; if none is found the
        // object is left where it is.
        if (!childRoleName.equals(roleName)) {
            newRoleName = findChildRoleName(object, childRoleName, parent);
            // to replace older role name
            if (newRoleName == null) {
                return;
            }
        }
        detachFromParent(object, roleName, oldParent);
        parent.refAddChild(newRoleName, object);
    }

    private void reparentPropagated(MDFObject object, MDFObject parent) {
        MDFObject oldParent = originalParents.get(object);
        String roleName = object.mdfGetImmediateCompositeAttribute();
        MDFObject currOccupiedParent = object.refImmediateComposite();
        MDFObject newParent = null;
        if (constraints != null) {
            // Without constraints, or when they supply no parent, a propagated object stays where
            // it is.
            newParent = constraints.getParentForPropagatedElement(object, oldParent, parent);
        }
        // Skips the move when the object already sits under the supplied parent.
        if (newParent != null && currOccupiedParent != newParent) {
            String newRoleName = findChildRoleName(object, roleName, newParent);
            detachFromParent(object, roleName, currOccupiedParent);
            newParent.refAddChild(newRoleName, object);
        }

    }

    private void detachFromParent(RefObject child, String roleName, RefObject oldParent) {
        // A multi-valued role is shrunk by removing the child; a single-valued one is cleared to
        // null.
        Object oldParentValue = ((MDFObject) oldParent).mdfGetValue(roleName);
        if (oldParentValue instanceof Collection) {
            ((Collection) oldParentValue).remove(child);
        } else {
            ((MDFObject) oldParent).mdfSetValue(roleName, null);
        }
    }


    @Override
    public List<MDFObject> getCreatedElements() {
        return null;
    }

    @Override
    public void setConfig(IGModelTransferConstrains constraints) {
        this.constraints = constraints;

    }

    @Override
    public void setPostActions(IGCopyMovePostActions[] postActions) {
        this.postActions = postActions;

    }

    @Override
    public void setIsImport(boolean isImport) {
        this.isImport = isImport;

    }
    /**
     * Partial import, file mode and new-UUID settings are accepted but have no effect on this
     * transfer.
     */
    @Override
    public void setImportPartly(boolean val) {
         }

    @Override
    public List<String> getUUIDsOfElementsInTransfer() {
        // Copied at call time into an unmodifiable list, so it does not follow later changes to
        // objects.
        List<String> uuids = new ArrayList<String>();
        for (MDFObject obj : objects) {
            uuids.add(obj.getUUID());
        }
        return Collections.unmodifiableList(uuids);
    }

    public List<MDFObject> getObjects() {
        // A read-only view of the live list, so it becomes empty after paste.
        return Collections.unmodifiableList(objects);
    }

    /**
     * Filled lazily on first call and then kept, so later changes to objects are not reflected.
     */
    private Map<MDFFile, File> relatedFiles = null;

    public Map<MDFFile, File> getRelatedFiles() {
        if (relatedFiles == null) {
            relatedFiles = new HashMap<MDFFile, File>();
            for (MDFObject obj : objects) {
                IMDFFileManager mmfm = obj
                        .mdfGetOutermostPackage().getFileManager();
                // Objects whose outermost package has no file manager contribute no files; with
                // duplicate file keys the later object's entry wins.
                if (mmfm != null) {
                    relatedFiles.putAll(mmfm.getRelatedFiles(obj));
                }
            }
        }
        return relatedFiles;
    }

    @Override
    public void setIsFileMode(boolean isFileMode) {

    }

    @Override
    public void setIsCreateNewUUID(boolean newUUID) {

    }

    @Override
    public MDFOutermostPackage getOrigOutermostPackage() {
        // Taken from the first object only; null once the list is empty, e.g. after paste.
        if(objects!= null && objects.size() != 0) {
            return  (objects.iterator().next()).mdfGetOutermostPackage();
        }
        return null;
    }

    @Override
    public Map<String, String> getUuidReplacementMapNewToOld() {
        return null;
    }
}
