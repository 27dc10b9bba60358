package ru.jallezo.mdf.impl;

/**
 * Marks the empty rich text ({@link EmptyMDFRichText}), which is never stored as an attribute value.
 */
public interface IEmptyMDFRichText extends MDFRichText {
}
