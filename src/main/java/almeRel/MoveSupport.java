package almeRel;

import vellavex.mdf.modification.ModifiableUtils;

import com.elredor.generalStore.model.transfer.GModelTransfer;

import java.util.ArrayList;
import java.util.Collection;

import javax.jmi.model.MofClass;
import javax.jmi.model.Tag;
import javax.jmi.reflect.RefObject;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFTag;

/**
 * This class holds methods needed for move operations in the document tree. A transfer object for the DnD is
 * also created here.
 *
 *
 */
public class MoveSupport {

    public static final String MOVEABLE = "moveable";
    /**
     * Static, so setStrictMoveCheck changes the behaviour for every caller in the process.
     */
    private static boolean strictMoveCheck = true;

    /**
     * Checks if all objects in a selection can be moved to a new parent
     *
     * @param objects List of Source Objects
     * @return true if all the objects can be moved.
     */
    public static boolean canTransferAll(Collection<? extends RefObject> objects) {
        // An empty collection yields true.
        for (RefObject sourceObject : objects) {
            if (!isMovable(sourceObject)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Create an instance of Transfer
     *
     * @param objects the list of model objects involved in the transfer
     * @return an instance of GModelTransfer
     */
    public static GModelTransfer createTransfer(Collection<? extends RefObject> objects) {
        // A single object that cannot be moved refuses the whole transfer, and null is returned.
        if (!canTransferAll(objects)) {
            return null;
        }
        return new MdfObjectTransfer(new ArrayList<RefObject>(objects));
    }


    /**
     * Returns if an object can be moved in the tree of data
     *
     * @return <code>true</code> if it is possible to move the object to some other position and
     * whenever the object on that position defines a behavior, that refers to the needed semantic meaning
     */
    public static boolean isMovable(RefObject refArg) {

        // sanity check
        if (refArg.refIsRemoved() || !ModifiableUtils.isAccessGranted(refArg) || refArg.refIsSharedLockedByOtherUser() || (refArg.refIsLockedByAnyUser() && !refArg.refIsLockedByCurrentUser())) {
            return false;
        }
        MDFObject parent = ((MDFObject) refArg).refImmediateComposite();
        if (!ModifiableUtils.isEditableVersionIfLocked(parent)) {
            return false;
        }
        // A CHILDREN_ALWAYS_MOVEABLE tag on the parent's metaclass makes every child movable and
        // skips the behaviour checks below.
        Collection<Tag> tagList = ((MofClass) parent.refMetaObject()).getTag();
        for (Tag tag : tagList) {
            if (MDFTag.CHILDREN_ALWAYS_MOVEABLE.getTagName().equals(tag.getTagId())) return true;
        }
        boolean moveable;
        if (strictMoveCheck) {
            moveable = BehaviorSupport.hasBehaviorStrict(refArg, MOVEABLE);
        } else {
            moveable = BehaviorSupport.hasBehavior(refArg, MOVEABLE);
        }
        // Implicit movability is only a fallback, consulted when the behaviour check fails.
        if (!moveable) {
            moveable = BehaviorSupport.isImplicitlyMoveable((MDFObject) refArg);
        }
        return moveable;
    }

    /**
     * tells, if the class should determine, if an object is moveable by the move{} behavior.
     *
     * @return true if the strict move check is used
     */
    public static boolean isStrictMoveCheck() {
        return strictMoveCheck;
    }

    /**
     * tells the class, if  the class should determine, if an object is moveable by the move{} behavior.
     *
     * @param strictMove
     */
    public static void setStrictMoveCheck(boolean strictMove) {
        strictMoveCheck = strictMove;
    }
}
