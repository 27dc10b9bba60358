package ru.jallezo.mdf.mof.impl.model;

import javax.jmi.model.Classifier;

/**
 * Callbacks a classifier uses to set or clear the type of a typed element (IsOfType), whichever
 * class implements the typed element.
 */
public interface MOFTypedElementImplHelper {
    /**
     * Sets the type when this element joins a classifier's list.
     */
    void internalRefByType614412049(Classifier value);

    void internalUnrefByType614412049(Classifier value);
}
