/*
 * Records an undo-stack position and, while valid, compares it with its manager's current
 * checkpoint position to decide whether it can be undone or redone.
 */
package ru.jallezo.mdf.ext.undo;

/**
 * Контрольная точка
 */
public class MDFCheckPoint {

    int stackPosition;
    boolean valid = true;
    MDFCheckPointUndoManager manager;

    MDFCheckPoint(int sp, MDFCheckPointUndoManager mngr) {
        stackPosition = sp;
        manager = mngr ;
    }

    /**
     * When the positions are equal, both this and canBeUndone return true.
     */
    public boolean canBeRedone() {
        return valid && stackPosition >= manager.currentCheckPointPosition;
    }

    public boolean canBeUndone() {
        return valid &&  stackPosition <= manager.currentCheckPointPosition;
    }


    public boolean isValid() {
        return valid;
    }
}
