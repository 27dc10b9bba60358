package ru.jallezo.mdf.impl;

import com.elredor.generalStore.model.MDFRuntimeException;

import ru.jallezo.mdf.ext.MDFObject;

import vellavex.mdf.modification.ModifiableUtils;

/**
 * Guards morphing to a revision branch against objects that are new and yet implicitly checked in.
 */
public class MorphToRevisionBranchValidator {

    /**
     * Validates that a new object is not implicitly checked in
     * 
     * @param object the object to validate
     * @throws MDFRuntimeException if the new object is implicitly checked in
     */
    public static void validate(MDFObject object) 
    {
        // Objects that are not new always pass.
        if(object.refIsNewObject() && ModifiableUtils.isImplicitlyCheckedIn(object))
        {            
           throw new MDFRuntimeException("Checkout of an implicitly checked in artifact is not possible.");
        }
    }
}
