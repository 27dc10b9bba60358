/*
 * Acts as an OSGi component that builds rich-text objects. Each create method forwards its
 * arguments to a matching MDFRichTextImpl constructor: an ODT content DOM or raw ODT bytes, an
 * optional map of HTML contents, an optional UUID and file ID, and the direct-formats flag.
 * Copying picks the copy constructor by the runtime type of the source. Expression conversion is
 * handed to MDFInputOutputUtils, and the empty text is the shared EMPTY_RICH_TEXT field rather
 * than a new object.
 */
package ru.jallezo.mdf.impl;

import java.util.Map;

import org.osgi.service.component.annotations.Component;
import org.w3c.dom.Document;

import vi.mdf.nodsl.modeling.richtext.IMDFRichTextCreator;

/**
 * See {@link IMDFRichTextCreator} for documentation.
 */
@Component
public class MDFRichTextCreator implements IMDFRichTextCreator
{

    /* (non-Javadoc)
     * @see vi.mdf.nodsl.modeling.richtext.IMDFRichTextCreator#createMDFRichText(org.w3c.dom.Document, boolean)
     */
    @Override
    public MDFRichText createMDFRichText(Document odtContentXML, boolean hasDirectFormats)
    {
        // Passes null for the HTML contents map, so the result is the same as calling the map
        // overload with null.
        return new MDFRichTextImpl(odtContentXML, null, hasDirectFormats);
    }

    /* (non-Javadoc)
     * @see vi.mdf.nodsl.modeling.richtext.IMDFRichTextCreator#createMDFRichText(org.w3c.dom.Document, java.util.Map, boolean)
     */
    @Override
    public MDFRichText createMDFRichText(Document odtContentXML, Map<String, byte[]> htmlContents, boolean hasDirectFormats)
    {
        return new MDFRichTextImpl(odtContentXML, htmlContents, hasDirectFormats);
    }

    /* (non-Javadoc)
     * @see vi.mdf.nodsl.modeling.richtext.IMDFRichTextCreator#createMDFRichText(org.w3c.dom.Document, java.lang.String, java.lang.String, boolean)
     */
    @Override
    public MDFRichText createMDFRichText(Document odtContentXML, String uuid, String fileID, boolean hasDirectFormats)
    {
        // Same as the map-taking overload below, but with no HTML contents map passed.
        return new MDFRichTextImpl(odtContentXML, uuid, fileID, hasDirectFormats);
    }

    /* (non-Javadoc)
     * @see vi.mdf.nodsl.modeling.richtext.IMDFRichTextCreator#createMDFRichText(org.w3c.dom.Document, java.util.Map, java.lang.String, java.lang.String, boolean)
     */
    @Override
    public MDFRichText createMDFRichText(Document odtContentXML, Map<String, byte[]> htmlContents, String uuid, String fileID,
            boolean hasDirectFormats)
    {
        return new MDFRichTextImpl(odtContentXML, htmlContents, uuid, fileID, hasDirectFormats);
    }

    /* (non-Javadoc)
     * @see vi.mdf.nodsl.modeling.richtext.IMDFRichTextCreator#createFromODT(byte[], java.util.Map, boolean)
     */
    public MDFRichText createFromODT(byte[] documentData, Map<String, byte[]> htmlContents, boolean hasDirectFormats)
    {
        // Has no @Override, unlike the four-argument overload, and always passes true for
        // withAuthorityModelRestrictions.
        return new MDFRichTextImpl(documentData, htmlContents, hasDirectFormats, true);
    }

    /* (non-Javadoc)
     * @see vi.mdf.nodsl.modeling.richtext.IMDFRichTextCreator#createFromODT(byte[], java.util.Map, boolean, boolean)
     */
    @Override
    public MDFRichText createFromODT(byte[] documentData, Map<String, byte[]> htmlContents, boolean hasDirectFormats,
            boolean withAuthorityModelRestrictions)
    {
        // The restrictions flag is passed through unchanged, so passing true gives the same result
        // as the three-argument overload.
        return new MDFRichTextImpl(documentData, htmlContents, hasDirectFormats, withAuthorityModelRestrictions);
    }

    /* (non-Javadoc)
     * @see vi.mdf.nodsl.modeling.richtext.IMDFRichTextCreator#copyMDFRichText(vi.mdf.nodsl.modeling.richtext.MDFRichText)
     */
    @Override
    public MDFRichText copyMDFRichText(MDFRichText toCopy)
    {
        // The RestoredMDFRichText check comes first, so restored texts keep their own type in the
        // copy; every other source becomes an MDFRichTextImpl.
        if (toCopy instanceof RestoredMDFRichText)
        {
            return new RestoredMDFRichText(toCopy);
        }
        else
            return new MDFRichTextImpl(toCopy);
    }

    /* (non-Javadoc)
     * @see vi.mdf.nodsl.modeling.richtext.IMDFRichTextCreator#convertExpressionToRichText(java.lang.String)
     */
    public MDFRichText convertExpressionToRichText(String expression)
    {
        // Forwards to the single-argument utility overload, leaving its string-length handling in
        // place.
        return MDFInputOutputUtils.convertExpressionToRichText(expression);
    }

    /* (non-Javadoc)
     * @see vi.mdf.nodsl.modeling.richtext.IMDFRichTextCreator#convertExpressionToRichText(java.lang.String, boolean)
     */
    @Override
    public MDFRichText convertExpressionToRichText(String expression, boolean ignoreLengthOfString)
    {
        // The ignoreLengthOfString flag is forwarded as is.
        return MDFInputOutputUtils.convertExpressionToRichText(expression, ignoreLengthOfString);
    }

    /* (non-Javadoc)
     * @see vi.mdf.nodsl.modeling.richtext.IMDFRichTextCreator#createEmptyRichText()
     */
    @Override
    public MDFRichText createEmptyRichText()
    {
        return EmptyMDFRichText.EMPTY_RICH_TEXT;
    }

}
