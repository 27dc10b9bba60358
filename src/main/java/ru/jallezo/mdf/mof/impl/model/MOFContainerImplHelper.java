package ru.jallezo.mdf.mof.impl.model;

import java.util.List;

import javax.jmi.model.Association;
import javax.jmi.model.MofClass;
import javax.jmi.model.MofContainer;
import javax.jmi.model.MofContainerElement;

/**
 * Callbacks that let the opposite ends update a container's lists and root link without
 * triggering the lists' own notifications.
 */
public interface MOFContainerImplHelper {
    /**
     * Methods come in Ref/Unref pairs that share a numeric suffix. Use both halves of a pair so
     * that every reference recorded here can later be undone.
     */
    void internalRefByMofContainedElement991(MofContainerElement element);

    void internalUnrefByMofContainedElement991(MofContainerElement element);

    /**
     * This is the only accessor in the interface. Every other method takes one object to record or
     * drop.
     */
    List<Association> getMofExcludedElement995();

    void internalRefByMofContainerRoot993(MofClass root);

    void internalUnrefByMofContainerRoot993(MofClass root);

    void internalRefByMofContainerOwner900(MofContainer owner);

    void internalUnrefByMofContainerOwner900(MofContainer owner);

    void internalRefByContainedMofContainers910(MofContainer contained);

    void internalUnrefByContainedMofContainers910(MofContainer contained);
}
