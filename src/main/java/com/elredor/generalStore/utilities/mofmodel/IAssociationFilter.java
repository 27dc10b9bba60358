/*
 * Declares one operation taking an outermost package and a clone environment, for filtering
 * association ends.
 */
package com.elredor.generalStore.utilities.mofmodel;

import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.CloneEnvironment;

public interface IAssociationFilter
{
    public abstract void filterAssociationsEnd(MDFOutermostPackage mdfoutermostpackage, CloneEnvironment cloneenvironment);
}
