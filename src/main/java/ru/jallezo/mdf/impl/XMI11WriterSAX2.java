/*
 * Serializes a set of model objects as an XMI 1.1 document by sending SAX-style events to one
 * DataWriter held in dw. Each write overload sets the indent step, the attribute mode and the
 * output, then calls processModel. processModel writes the XMI root, a header naming the exporting
 * class, and XMI.content: first the owned elements, then whatever the subclass writes in
 * processAssociations. processElement builds each element's start tag from its xmi.id and the
 * subclass's collectAttributes, and getElementName supplies the element's namespace and name. The
 * attrKey mode, shared by every helper, decides whether scalar and reference values go into the
 * attributes (ATTR_AS_ATTR) or into child elements (any other value), and non-list collections are
 * sorted first so the output order does not depend on iteration order.
 */
package ru.jallezo.mdf.impl;

import vellavex.utilities.Convert;

import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

import javax.jmi.reflect.RefObject;
import javax.jmi.reflect.RefPackage;
import javax.xml.XMLConstants;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

import ru.jallezo.mdf.ext.MDFFile;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.MDFPackage;
import ru.jallezo.mdf.ext.SimpleDate;
import ru.jallezo.mdf.ext.xmi.XMIWriter;
import ru.jallezo.mdf.impl.xmi.writers.DataWriter;

import vi.mdf.nodsl.base.ReferencedByCodeGenerator;
import vi.mdf.nodsl.modeling.datatypes.IMDFLocalized;

@ReferencedByCodeGenerator(since = "?")
public abstract class XMI11WriterSAX2 extends XMIWriter {


    /**
     * Selects attribute or element output for every value helper below. Each stream-based write
     * resets it to ATTR_AS_ATTR before processing, so a value set earlier through setAttrKey does
     * not carry into a run.
     */
    protected int attrKey;

    /**
     * Set only by write(OutputStream, RefPackage). Other write paths leave it as it was, which is
     * null if that overload was never called.
     */
    protected MDFOutermostPackage repository;


    /**
     * Takes any int without checking it. Any value other than ATTR_AS_ATTR switches on the
     * *ValueAsElement helpers, but processElement strips attributes only when the value is exactly
     * ATTR_AS_ELEMENT.
     */
    public void setAttrKey(int val) {
        attrKey = val;
    }

    /**
     * Default constructor for inheriteors.
     */
    public XMI11WriterSAX2() {
        // New writers start in attribute mode.
        attrKey = 0;
    }

    /**
     * @param file denotes a filename to write to
     */
    @Override
    public void write(MDFOutermostPackage r, String file) {
        // Any failure, including opening the file, is printed here and rethrown to the caller.
        try {
            // try-with-resources closes the file stream even when writing fails.
            try (OutputStream fos = new BufferedOutputStream(new FileOutputStream(new File(file)))) {
                write(r, fos);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex.getMessage(), ex);
        }

    }

    /**
     * @param out is an OutputStream instance
     */
    @Override
    public void write(MDFOutermostPackage r, OutputStream out) {
        // Hands only the package's root objects on to the stream-based writer.
        write(out, r.getRoots());
    }

    /**
     * Saves the specified Extent into an OutputStream instance <code>out</code>.
     *
     * @param out    The output stream to write to.
     * @param extent The instance, which is to be saved.
     */
    public final void write(OutputStream out, RefPackage extent) {
        // Setup has to happen before processModel, because every event goes to whatever output dw
        // holds at that moment.
        dw.setIndentStep(IDENT_STEP);
        setAttrKey(ATTR_AS_ATTR);
        dw.setOutput(new OutputStreamWriter(out));
        try {
            // The extent is cast to MDFPackage, and the roots of its outermost package are
            // written, so the output covers the whole repository rather than just this extent.
            repository = ((MDFPackage) extent).mdfGetOutermostPackage();
            processModel(repository.getRoots());
        } catch (Exception e) {
            e.printStackTrace();
            // Failures are printed and rethrown as a RuntimeException that carries only the
            // message text.
            throw new RuntimeException(e.getMessage());
        }

    }

    /**
     * @param stream  is an OutputStream instance
     * @param objects a collection of instances, which are to be written into
     *                the stream
     */
    @Override
    public final void write(OutputStream stream, Collection objects) {
        setAttrKey(ATTR_AS_ATTR);
        dw.setIndentStep(IDENT_STEP);
        dw.setOutput(new OutputStreamWriter(stream));
        try {
            processModel(objects);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e.getMessage());
        }
    }


    /**
     * Emits the whole document: the root with xmi.version 1.1, then the header, then the content.
     * Nested elements are closed in reverse order of opening.
     */
    public final void processModel(Collection objects) throws SAXException {
        dw.startDocument();
        AttributesImpl attr = new AttributesImpl();
        // Namespace declarations are forced before the root element is started, so they are
        // registered with the writer before any element is written.
        forceNS();
        attr.addAttribute("", "xmi.version", "xmi.version", "String", "1.1");
        dw.startElement("", "XMI", "", attr);
        dw.startElement("", "XMI.header");
        fillXMIHeader();
        dw.endElement("", "XMI.header");
        dw.startElement("", "XMI.content");
        processOwnedElements(objects);
        processAssociations();
        dw.endElement("", "XMI.content");
        dw.endElement("", "XMI", "");
        dw.endDocument();
    }


    /**
     * Any RefObject passed here must also be an MDFObject, or the cast fails.
     */
    protected final String getXMIId(RefObject e) {
        return ((MDFObject) e).mdfGenXmiId();
    }

    protected abstract String getValueForEnum(Object enumObject);

    public abstract void getElementName(Class claz, String[] val);

    /**
     * Each row from forceNSInfo holds a URI at index 0 and a second value at index 1; forceNSDecl
     * receives them in the opposite order.
     */
    protected void forceNS() {
        String[][] allInfo = forceNSInfo();
        for (String[] element : allInfo) {
            String uri = element[0];
            String ns = element[1];
            dw.forceNSDecl(ns, uri);
        }
    }


    /**
     * Mode values for attrKey: 0 puts values on the element's start tag, 1 writes them as child
     * elements.
     */
    final public static int ATTR_AS_ATTR = 0;
    final public static int ATTR_AS_ELEMENT = 1;

    /**
     * Copies only the four XMI bookkeeping attributes and drops everything collectAttributes
     * added, with an empty qName on each copy. Example: {xmi.id=a1, name=Foo} becomes {xmi.id=a1}.
     */
    protected AttributesImpl prepareAttributes(AttributesImpl allAttr) {
        AttributesImpl attrs = new AttributesImpl();
        String val = allAttr.getValue("", "xmi.id");
        if (val != null) {
            attrs.addAttribute("", "xmi.id", "", "String", val);
        }
        val = allAttr.getValue("", "xmi.uuid");
        if (val != null) {
            attrs.addAttribute("", "xmi.uuid", "", "String", val);
        }
        val = allAttr.getValue("", "xmi.label");
        if (val != null) {
            attrs.addAttribute("", "xmi.label", "", "String", val);
        }
        val = allAttr.getValue("", "xmi.idref");
        if (val != null) {
            attrs.addAttribute("", "xmi.idref", "", "String", val);
        }
        return attrs;
    }

    /**
     * Orders model objects by the string order of their generated xmi.id. A TreeSet built on this
     * comparator keeps only one object per id.
     */
    static final public Comparator xmiIdComparator = new Comparator() {
        public int compare(Object o1, Object o2) {
            String id1 = ((MDFObject) o1).mdfGenXmiId();
            String id2 = ((MDFObject) o2).mdfGenXmiId();
            return id1.compareTo(id2);
        }
    };

    protected abstract void processAssociations() throws SAXException;

    protected abstract String[][] forceNSInfo();

    /**
     * Lists keep their given order, while any other collection is copied into a TreeSet ordered by
     * xmi.id so the output order is repeatable. Items that are not MDFObject instances are skipped
     * without output.
     */
    protected final void processOwnedElements(Collection ch) throws SAXException {
        Collection c;
        if (!(ch instanceof List)) {
            c = new TreeSet(xmiIdComparator);
            c.addAll(ch);
        } else {
            c = ch;
        }

        for (Iterator it = c.iterator(); it.hasNext();) {
            Object m = it.next();
            if (m instanceof MDFObject) {
                processElement((MDFObject) m);
            }
        }
    }

    /**
     * Processes an enumeration.
     */
    protected final void processEnum(AttributesImpl attrs, String name, Object val) throws SAXException {
        // Attribute mode only. A null enum value adds no attribute, and the value is written
        // through toString.
        if ((attrKey == ATTR_AS_ATTR) && (val != null)) {
            attrs.addAttribute("", name, name, "String", val.toString());
        }
    }

    /**
     * Processes a boolean.
     */
    protected final void processBoolean(AttributesImpl attrs, String name, boolean val) throws SAXException {
        // Each typed helper below adds an attribute only in attribute mode, and tags it with its
        // own type name (Boolean, Integer, Long, and so on).
        if (attrKey == ATTR_AS_ATTR) {
            attrs.addAttribute("", name, name, "Boolean", Convert.toString(val));
        }
    }

    /**
     * Processes a int.
     */
    protected final void processInt(AttributesImpl attrs, String name, int val) throws SAXException {
        if (attrKey == ATTR_AS_ATTR) {
            attrs.addAttribute("", name, name, "Integer", Convert.toString(val));
        }
    }

    /**
     * Processes a long.
     */
    protected final void processLong(AttributesImpl attrs, String name, long val) throws SAXException {
        if (attrKey == ATTR_AS_ATTR) {
            attrs.addAttribute("", name, name, "Long", Convert.toString(val));
        }
    }

    /**
     * Processes a float.
     */
    protected final void processFloat(AttributesImpl attrs, String name, float val) throws SAXException {
        if (attrKey == ATTR_AS_ATTR) {
            attrs.addAttribute("", name, name, "Float", Convert.toString(val));
        }
    }

    /**
     * Processes a double.
     */
    protected final void processDouble(AttributesImpl attrs, String name, double val) throws SAXException {
        if (attrKey == ATTR_AS_ATTR) {
            attrs.addAttribute("", name, name, "Double", Convert.toString(val));
        }
    }

    /**
     * Processes a Date.
     */
    protected final void processDate(AttributesImpl attrs, String name, Date val) throws SAXException {
        if (attrKey == ATTR_AS_ATTR) {
            // Dates are formatted through MDFObjectUtil, not through toString.
            attrs.addAttribute("", name, name, "Date", MDFObjectUtil.convertToString(val));
        }
    }

    /**
     * Processes a SimpleDate.
     */
    protected final void processSimpleDate(AttributesImpl attrs, String name, SimpleDate val) throws SAXException {
        if (attrKey == ATTR_AS_ATTR) {
            attrs.addAttribute("", name, name, "SimpleDate", MDFObjectUtil.convertToString(val));
        }
    }

    /**
     * Processes a String.
     */
    protected final void processString(AttributesImpl attrs, String name, String val) throws SAXException {
        // A null string adds no attribute, but an empty string does.
        if ((attrKey == ATTR_AS_ATTR) && (val != null)) {
            attrs.addAttribute("", name, name, "String", val);
        }
    }

    protected final void createStartFieldElement(String uri, String localName, String qName)
            throws SAXException {
        // Field wrapper elements carry no attributes of their own.
        dw.startElement(uri, localName, qName, new AttributesImpl());
    }

    protected final void createEndFieldElement(String uri, String localName, String qName)
            throws SAXException {
        dw.endElement(uri, localName, qName);
    }

    /**
     * The value object of a localizable attribute: if it is localized, an element per locale with
     * the locale in xml:lang (the XML attribute holds the value of the primary locale).
     */
    protected void processLocalizedValues(String uri, String localName, String qName, Object value)
            throws SAXException {
        // A value that is not IMDFLocalized writes nothing. Otherwise one element is written per
        // contained locale; for example, locales en and de-DE give two elements, with
        // xml:lang="en" and xml:lang="de-DE".
        if (value instanceof IMDFLocalized) {
            for (Locale locale : ((IMDFLocalized<?>) value).containedLocales()) {
                AttributesImpl attrs = new AttributesImpl();
                attrs.addAttribute(XMLConstants.XML_NS_URI, "lang", "xml:lang", "CDATA", locale.toLanguageTag());
                dw.startElement(uri, localName, qName, attrs);
                // String.valueOf writes a missing translation as the text "null".
                dw.characters(String.valueOf(((IMDFLocalized<?>) value).getValue(locale)));
                dw.endElement(uri, localName, qName);
            }
        }
    }

    /**
     * Unlike the scalar helpers, the collection helpers below write in both modes. A non-list is
     * copied into a TreeSet in natural order, which sorts its values and removes duplicates; each
     * value becomes its own element.
     */
    protected void processStringCollection(String uri, String localName, String qName, Collection vals)
            throws SAXException {
        Collection c;
        if (!(vals instanceof List)) {
            c = new TreeSet(vals);
        } else {
            c = vals;
        }

        for (Iterator iter = c.iterator(); iter.hasNext();) {
            // Each element is cast to String, so a collection holding anything else fails here
            // with a ClassCastException.
            String element = (String) iter.next();
            createStartFieldElement(uri, localName, qName);
            dw.characters(element);
            createEndFieldElement(uri, localName, qName);
        }
    }

    protected final void processFloatCollection(String uri, String localName, String qName, Collection vals)
            throws SAXException {
        Collection c;
        if (!(vals instanceof List)) {
            c = new TreeSet(vals);
        } else {
            c = vals;
        }

        for (Iterator iter = c.iterator(); iter.hasNext();) {
            Object element = iter.next();
            createStartFieldElement(uri, localName, qName);
            // Concatenating with "" writes the value's toString, and writes a null as "null".
            dw.characters(element + "");
            createEndFieldElement(uri, localName, qName);
        }
    }

    protected final void processDoubleCollection(String uri, String localName, String qName, Collection vals)
            throws SAXException {
        Collection c;
        if (!(vals instanceof List)) {
            c = new TreeSet(vals);
        } else {
            c = vals;
        }

        for (Iterator iter = c.iterator(); iter.hasNext();) {
            Object element = iter.next();
            createStartFieldElement(uri, localName, qName);
            dw.characters(element + "");
            createEndFieldElement(uri, localName, qName);
        }
    }

    protected final void processBooleanCollection(String uri, String localName, String qName, Collection vals)
            throws SAXException {
        Collection c;
        if (!(vals instanceof List)) {
            c = new TreeSet(vals);
        } else {
            c = vals;
        }

        for (Iterator iter = c.iterator(); iter.hasNext();) {
            Object element = iter.next();
            createStartFieldElement(uri, localName, qName);
            dw.characters(element + "");
            createEndFieldElement(uri, localName, qName);
        }
    }

    protected final void processIntegerCollection(String uri, String localName, String qName, Collection vals)
            throws SAXException {
        Collection c;
        if (!(vals instanceof List)) {
            c = new TreeSet(vals);
        } else {
            c = vals;
        }
        for (Iterator iter = c.iterator(); iter.hasNext();) {
            Object element = iter.next();
            createStartFieldElement(uri, localName, qName);
            dw.characters(element + "");
            createEndFieldElement(uri, localName, qName);
        }
    }

    protected final void processLongCollection(String uri, String localName, String qName, Collection vals)
            throws SAXException {
        Collection c;
        if (!(vals instanceof List)) {
            c = new TreeSet(vals);
        } else {
            c = vals;
        }
        for (Iterator iter = c.iterator(); iter.hasNext();) {
            Object element = iter.next();
            createStartFieldElement(uri, localName, qName);
            dw.characters(element + "");
            createEndFieldElement(uri, localName, qName);
        }
    }

    protected final void processOwnedElements(String uri, String localName, String qName, Collection ch)
            throws SAXException {
        Collection c;
        if (!(ch instanceof List)) {
            c = new TreeSet(xmiIdComparator);
            c.addAll(ch);
        } else {
            c = ch;
        }
        // An empty collection writes no wrapper element at all.
        if (c.size() > 0) {
            createStartFieldElement(uri, localName, qName);
            processOwnedElements(c);
            createEndFieldElement(uri, localName, qName);
        }
    }

    protected final void processOwnedElement(String uri, String localName, String qName, RefObject ch)
            throws SAXException {
        // A null child writes nothing, not even the wrapper element.
        if (ch != null) {
            createStartFieldElement(uri, localName, qName);
            processElement(ch);
            createEndFieldElement(uri, localName, qName);
        }
    }

    /**
     * Processes a XMI-Reference to a single instance
     */
    protected final void processReference(AttributesImpl attrs, String name, RefObject ref) throws SAXException {
        // Writes the target's xmi.id only in attribute mode; a null reference adds no attribute.
        if (attrKey == ATTR_AS_ATTR) {
            if (ref != null) {
                attrs.addAttribute("", name, "", "String", getXMIId(ref));
            }
        }
    }

    /**
     * Processes a XMI-Reference to a list of instances
     */
    protected final void processReferenceList(AttributesImpl attrs, String name, Collection refs) throws SAXException {
        if (attrKey == ATTR_AS_ATTR) {
            // each non-list reference collection is sorted according to
            // the xmi.id attribute
            Collection c;
            // Lists keep their order and any duplicates. Other collections are sorted by xmi.id,
            // with one entry per id.
            if (refs instanceof List) {
                c = refs;
            } else {
                c = new TreeSet(xmiIdComparator);
                c.addAll(refs);
            }
            // Joins the ids with single spaces; for example, a set holding objects with ids a2 and
            // a1 gives "a1 a2".
            StringBuffer joined = new StringBuffer();
            boolean first = true;
            for (Iterator it = c.iterator(); it.hasNext();) {

                Object element = it.next();

                if (first) {
                    first = false;
                } else {
                    joined.append(' ');
                }
                joined.append(getXMIId((MDFObject) element));
            }
            // An empty collection adds no attribute rather than an empty one.
            if (joined.length() != 0) {
                attrs.addAttribute("", name, "", "String", joined.toString());
            }
        }
    }

    /**
     * Processes an integer value of a tagged value.
     */
    protected final void processField(int arg) throws SAXException {
        // The XMI.field helpers ignore attrKey and always write an element.
        dw.startElement("", "XMI.field");
        dw.characters(Convert.toString(arg));
        dw.endElement("", "XMI.field");
    }

    /**
     * Processes an boolean value of a tagged value.
     */
    protected final void processField(boolean arg) throws SAXException {
        dw.startElement("", "XMI.field");
        dw.characters(Convert.toString(arg));
        dw.endElement("", "XMI.field");
    }

    /**
     * Processes a string value of a tagged value.
     */
    protected final void processField(String arg) throws SAXException {
        dw.startElement("", "XMI.field");
        dw.characters(arg);
        dw.endElement("", "XMI.field");
    }

    /**
     * Processes a double value of a tagged value.
     */
    protected final void processField(double arg) throws SAXException {
        dw.startElement("", "XMI.field");
        dw.characters(Convert.toString(arg));
        dw.endElement("", "XMI.field");
    }

    /**
     * The *ValueAsElement helpers are the element-mode counterparts of the process* helpers and
     * write only when attrKey is not ATTR_AS_ATTR.
     */
    protected void intValueAsElement(String uri, String localName, int value)
            throws SAXException {
        if (attrKey != ATTR_AS_ATTR) {
            dw.dataElement(uri, localName, Convert.toString(value));
        }
    }

    protected void booleanValueAsElement(String uri, String localName, boolean value)
            throws SAXException {
        if (attrKey != ATTR_AS_ATTR) {
            dw.dataElement(uri, localName, Convert.toString(value));
        }
    }

    protected void longValueAsElement(String uri, String localName, long value)
            throws SAXException {
        if (attrKey != ATTR_AS_ATTR) {
            dw.dataElement(uri, localName, Convert.toString(value));
        }
    }

    protected void floatValueAsElement(String uri, String localName, double value)
            throws SAXException {
        if (attrKey != ATTR_AS_ATTR) {
            dw.dataElement(uri, localName, Convert.toString(value));
        }
    }

    protected void doubleValueAsElement(String uri, String localName, double value)
            throws SAXException {
        if (attrKey != ATTR_AS_ATTR) {
            dw.dataElement(uri, localName, Convert.toString(value));
        }
    }

    protected void dateValueAsElement(String uri, String localName, Date value)
            throws SAXException {
        if (attrKey != ATTR_AS_ATTR) {
            dw.dataElement(uri, localName, MDFObjectUtil.convertToString(value));
        }
    }

    protected void stringValueAsElement(String uri, String localName, String value)
            throws SAXException {
        // Null and empty strings are both skipped in element mode.
        if ((attrKey != ATTR_AS_ATTR) && (value != null) && !value.equals("")) {
            dw.dataElement(uri, localName, value);
        }
    }

    protected void enumValueAsElement(String uri, String localName, Object value)
            throws SAXException {
        if ((attrKey != ATTR_AS_ATTR) && (value != null)) {
            AttributesImpl attrs = new AttributesImpl();
            // The enum's toString goes into an xmi.value attribute on an empty element.
            attrs.addAttribute("", "xmi.value", "", "String", value.toString());
            dw.emptyElement(uri, localName, "", attrs);
        }
    }

    protected void refValueAsElement(String uri, String localName, String refType, RefObject el)
            throws SAXException {
        if ((attrKey != ATTR_AS_ATTR) && (el != null)) {
            AttributesImpl attrs = new AttributesImpl();
            // Writes a localName wrapper holding an empty refType element whose xmi.idref is the
            // target's id.
            attrs.addAttribute("", "xmi.idref", "", "String", ((MDFObject) el).mdfGenXmiId());
            dw.startElement(uri, localName);
                dw.emptyElement(uri, refType, "", attrs);
            dw.endElement(uri, localName);
        }
    }

    protected void refListValuesAsElements(String uri, String localName, String refType, Collection refs)
            throws SAXException {
        if (attrKey != ATTR_AS_ATTR) {
            Collection c;
            if (!(refs instanceof List)) {
                c = new TreeSet(xmiIdComparator);
                c.addAll(refs);
            } else {
                c = refs;
            }
            // Every reference gets its own wrapper, so two references give two localName elements,
            // each with one refType child.
            for (Iterator it = c.iterator(); it.hasNext();) {
                MDFObject e = (MDFObject) it.next();
              refValueAsElement(uri, localName, refType, e);
            }
        }
    }

    protected abstract void collectAttributes(MDFObject e, AttributesImpl attr) throws SAXException;

    protected abstract void processContentAsElements(MDFObject m) throws SAXException;

    /**
     * Passed to dw as the indent step before each write.
     */
    static final public int IDENT_STEP = 2;

    /**
     * One writer instance serves every write made through this object, and each write replaces its
     * output.
     */
    private DataWriter dw = new DataWriter();

    protected final void processElement(RefObject e) {
        try {

            AttributesImpl attrs = new AttributesImpl();
            // xmi.id goes in first, so it survives prepareAttributes together with any other xmi.*
            // attributes the subclass adds.
            attrs.addAttribute("", "xmi.id", "", "String", getXMIId(e));
            collectAttributes((MDFObject) e, attrs);

            if (attrKey == ATTR_AS_ELEMENT) {
                attrs = prepareAttributes(attrs);
            }
            String vals[] = new String[2];
            // getElementName fills the array: index 0 receives the namespace URI and index 1 the
            // local name.
            getElementName(((MDFObject) e).mdfGetInterfaceClass(), vals);
            String uri = vals[0];
            String name = vals[1];

            dw.startElement(uri, // namespaceURI
                    name, // localName(without prefix)
                    "", // qName: with prefix
                    // Attributes
                    attrs);

            // Children are written between start and end, so processContentAsElements must leave
            // every element it opens closed.
            processContentAsElements((MDFObject) e);

            dw.endElement(uri, name);
        } catch (RuntimeException ex1) {
            // Runtime exceptions pass through unchanged; only checked ones are printed and
            // wrapped.
            throw ex1;
        } catch (Exception ex2) {
            ex2.printStackTrace();
            throw new RuntimeException(ex2.getMessage());
        }
    }

    /**
     * Puts both role references on the start tag of the association element. Because
     * processReference writes only in attribute mode, in element mode the tag has no role
     * attributes. Errors are printed and not rethrown, and each call must be paired with endLink.
     */
    protected void startLink(
            String uri,
            String ascName,
            String role1, RefObject obj,
            String role2, RefObject m) {
        try {
            AttributesImpl attrs = new AttributesImpl();
            processReference(attrs, role1, obj);
            processReference(attrs, role2, m);
            dw.startElement(uri, ascName, "", attrs);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void endLink(String uri, String ascName) {
        try {
            dw.endElement(uri, ascName);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void fillXMIHeader() throws SAXException {
        dw.startElement("", "XMI.documentation");
        // The exporter value is the runtime class name of the concrete subclass.
        dw.dataElement("XMI.exporter", getClass().getName());
        dw.endElement("", "XMI.documentation");
    }

    /**
     * @param theElement is to be written into the ?derived? file.
     * @return value of attributes to be written&hellip;
     */
    @Deprecated
    @ReferencedByCodeGenerator(since = "?")
    public Map getAttributes(MDFObject theElement) throws SAXException {
        // Keys are fully qualified feature names. Values come from getStringValue, so a null
        // feature is stored as a null value rather than left out.
        Map result = new HashMap();

        // File features are added only for MDFFile elements.
        if (theElement instanceof MDFFile) {
            result.put("vellavex.mm.commoncore.AbstractFile.fileID",
                    getStringValue(((MDFFile) theElement).mdfGetFileID()));

            result.put("vellavex.mm.commoncore.AbstractFile.origFileName",
                    getStringValue(((MDFFile) theElement).mdfGetOrigFileName()));

            result.put("vellavex.mm.commoncore.AbstractFile.fileSize",
                    getStringValue(((MDFFile) theElement).mdfGetFileSize()));

            result.put("vellavex.mm.commoncore.AbstractFile.checkSum",
                    getStringValue(((MDFFile) theElement).mdfGetCheckSum()));

            result.put("vellavex.mm.commoncore.AbstractFile.fileCreationTime",
                    getStringValue(((MDFFile) theElement).mdfGetFileCreationTime()));

            result.put("vellavex.mm.commoncore.AbstractFile.fileLastModificationTime",
                    getStringValue(((MDFFile) theElement).mdfGetFileLastModificationTime()));

        }

        if (theElement instanceof MDFObject) {
            result.put("ru.jallezo.mdf.ext.MDFObject.nameUniquenessSuffix",
                    getStringValue(theElement.getNameUniquenessSuffix()));

        }

        return result;
    }

    public DataWriter getDw() {
        return dw;
    }

    @ReferencedByCodeGenerator(since = "?")
    protected String getStringValue(final Object object) {
        // A null input gives null, a Date is formatted through MDFObjectUtil, and anything else
        // uses toString.
        String result = null;
        if (object != null) {
            if (object instanceof Date) {
                result = MDFObjectUtil.convertToString((Date) object);
            } else {
                result = object.toString();
            }
        }
        return result;
    }
    /**
     * Extracts the values of rich text attributes; to be implemented by sub classes.
     *
     * @param me the element whose rich text attributes are requested
     * @throws SAXException always, as this class does not implement it
     */
    public Map<String, MDFRichText> getMDFRichTextAttributes(MDFObject me, boolean includeEmptyAttributes) throws SAXException {
        throw new SAXException("not implemented here ... use sub class");
    }

    @SuppressWarnings("unchecked")
    public Map<String, MDFObject> getLinkedWithAttributeValues(MDFObject me, boolean includeEmpty) {
        // Returns the shared immutable empty map, so callers cannot add entries to it.
        return Collections.emptyMap();
    }

    /**
     * Should be overriden by child implementations with the information about data types.
     * @param dataType
     */
    protected void unsupportedDataType(final String dataType) {
        // The message names the rejected type, for example "Unsuported Data Type: xyz".
        throw new UnsupportedOperationException(new StringBuilder("Unsuported Data Type: ").append(dataType).toString());
    }
    
}
