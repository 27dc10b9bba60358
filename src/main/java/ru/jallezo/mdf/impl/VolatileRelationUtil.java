/*
 * Decides whether a package needs complete volatile relation handling. It does only when the
 * package has that handling enabled and its database knowledge reports either a server connection
 * or commit support.
 */
package ru.jallezo.mdf.impl;

import vellavex.mdf.IModelAccessSupportKnowledge;

import ru.jallezo.mdf.ext.MDFOutermostPackage;

import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;

public class VolatileRelationUtil {
    
    private static boolean isVolatileRelationHandlingEnabled(MDFOutermostPackage pkg) {
        // The package must implement IInternalMDFOutermostPackage, because it is cast to that
        // interface here.
        return ((IInternalMDFOutermostPackage) pkg).isVolatileRelationHandlingEnabled();
    }
    
    private static boolean isServerConnection(MDFOutermostPackage pkg) {
        if (pkg == null) return false;
        IModelAccessSupportKnowledge databaseSupportKnowledge = pkg.getDB().getDatabaseSupportKnowledge();
        // Either a server connection or commit support is enough for a true result; a null package
        // gives false.
        if (!databaseSupportKnowledge.isServerConnection() && !databaseSupportKnowledge.hasCommitSupport()) return false;
        return true;
    }

    public static boolean needsCompleteVolatileRelationHandling(MDFOutermostPackage pkg) {
        if (isVolatileRelationHandlingEnabled(pkg) && isServerConnection(pkg)) return true;
        return false;
    }
}
