package ru.jallezo.mdf.mof;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.jmi.model.Association;
import javax.jmi.model.AssociationEnd;
import javax.jmi.model.MultiplicityType;

/**
 * Small helpers over the MOF model that the generators share.
 */
public final class MOF {
    private MOF() {
    }

    /**
     * The association ends among the contents of the association, in their order there.
     */
    public static AssociationEnd[] getAssociationEnds(Association association) {
        // Only AssociationEnd elements are added, so the typed array holds all of them; an
        // association without ends gives an empty array.
        List ends = new ArrayList();
        for (Iterator it = association.getContents().iterator(); it.hasNext();) {
            Object element = it.next();
            // Any other content is skipped, and the ends keep their order in the contents.
            if (element instanceof AssociationEnd)
                ends.add(element);
        }
        return (AssociationEnd[]) ends.toArray(new AssociationEnd[ends.size()]);
    }

    /**
     * True when the end's multiplicity says its values are ordered; an end without multiplicity
     * is not ordered.
     */
    public static boolean isOrdered(AssociationEnd end) {
        MultiplicityType multiplicity = end.getMultiplicity();
        return multiplicity != null && multiplicity.isOrdered();
    }
}
