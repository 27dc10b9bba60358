package ru.jallezo.mdf.impl;

/**
 * Marks the empty rich text. It is never stored as an attribute value: setting it is logged and
 * the attribute is set to null instead.
 */
public interface IEmptyMDFRichText extends MDFRichText {

}
