package ru.jallezo.mdf.mof;

import java.util.Iterator;

import javax.jmi.model.GeneralizableElement;
import javax.jmi.model.MofClass;
import javax.jmi.model.StructuralFeature;

/**
 * Finds a structural feature (attribute or reference) of a class by name, looking in the class
 * itself first and then in its supertypes.
 */
public final class StructuralFeatureGetter {
    private StructuralFeatureGetter() {
    }

    /**
     * Returns the first structural feature named featureName among the contents of mofClass or,
     * depth first in the order of the supertypes, of its supertypes; null if there is none.
     */
    public static StructuralFeature getStructuralFeatureRecursive(MofClass mofClass, String featureName) {
        return find(mofClass, featureName);
    }

    private static StructuralFeature find(GeneralizableElement element, String featureName) {
        // The class's own contents are searched before any supertype, so its feature hides one of
        // the same name higher up.
        for (Iterator it = element.getContents().iterator(); it.hasNext();) {
            Object content = it.next();
            // featureName must not be null, since equals is called on it; a content with a null
            // name never matches.
            if (content instanceof StructuralFeature && featureName.equals(((StructuralFeature) content).getName()))
                return (StructuralFeature) content;
        }
        // Each supertype is searched fully, its own supertypes included, before the next; the
        // first hit wins, and a type reached by two paths is searched twice.
        for (Iterator it = element.getSupertypes().iterator(); it.hasNext();) {
            StructuralFeature feature = find((GeneralizableElement) it.next(), featureName);
            if (feature != null)
                return feature;
        }
        return null;
    }
}
