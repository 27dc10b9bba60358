package ru.jallezo.mdf.mof.impl.model;

import java.util.Collection;
import java.util.List;

import javax.jmi.model.Import;

/**
 * Namespace features that MOFNamespaceImpl and MOFBehavioralFeatureImpl both implement, so that an
 * element or an import can reach its namespace's side of Contains and Aliases whichever class the
 * namespace has.
 */
public interface MOFNamespaceImplHelper {
    /**
     * Ordered contents of the Contains association.
     */
    List getContainedElement117();

    Collection getImporter124();

    /**
     * Changes the importer collection without list notifications.
     */
    void internalRefByImporter124(Import item);

    void internalUnrefByImporter124(Import item);
}
