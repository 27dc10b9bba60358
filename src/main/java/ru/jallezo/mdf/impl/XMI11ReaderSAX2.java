/*
 * Reads XMI 1.1 documents with a namespace-aware SAX parser and builds MDF repository objects from
 * them. Each SAX content event goes to the current State object, and the create*State helpers
 * switch that current state and push the new state onto the one before it. Reference attributes
 * are not resolved while parsing: the deferLinking* methods record xmi.id strings in links, and
 * linking, run from endDocument, turns them into objects through id2obj. Subclasses supply the
 * metamodel-specific parts through the abstract methods and the internalGet* hooks, which return
 * null here.
 */
package ru.jallezo.mdf.impl;

import com.elredor.generalStore.model.MDFRuntimeException;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.jmi.reflect.RefPackage;
import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.MDFStruct;
import ru.jallezo.mdf.ext.SimpleDate;
import ru.jallezo.mdf.ext.XmiReaderMDF;
import ru.jallezo.mdf.ext.xmi.XMIReader;
import ru.jallezo.mdf.impl.xmi.State;
import ru.jallezo.mdf.impl.xmi.TopLevelState;
import ru.jallezo.mdf.impl.xmi.XMIAttrAsElemState;
import ru.jallezo.mdf.impl.xmi.XMIAttrEnumAsElemState;
import ru.jallezo.mdf.impl.xmi.XMICompositionState;
import ru.jallezo.mdf.impl.xmi.XMIElementState;
import ru.jallezo.mdf.impl.xmi.XMIRefAsElemState;
import ru.jallezo.mdf.impl.xmi.XMISimpleAttrBooleanState;
import ru.jallezo.mdf.impl.xmi.XMISimpleAttrEnumState;
import ru.jallezo.mdf.impl.xmi.XMISimpleAttrFloatState;
import ru.jallezo.mdf.impl.xmi.XMISimpleAttrLongState;
import ru.jallezo.mdf.impl.xmi.XMISimpleAttrStringState;
import ru.jallezo.mdf.impl.xmi.XMISimpleAttrULongState;
import ru.jallezo.mdf.impl.xmi.XMIStructAttrState;

import vi.mdf.nodsl.base.ReferencedByCodeGenerator;

/**
 * Abstract SAX reader that is its own ContentHandler and ErrorHandler, so read registers this one
 * instance for both roles; the fields below carry the parse's state between callbacks.
 */
@ReferencedByCodeGenerator(since = "?")
public abstract class XMI11ReaderSAX2 extends XMIReader implements  XmiReaderMDF, ContentHandler, ErrorHandler {

    /**
     * Maps xmi.id strings to the MDFObjects read; linking looks up every deferred id here, and an
     * id with no entry resolves to null.
     */
    public final Map id2obj = new HashMap();

    /**
     * Keyed by MDFObject; each value is a HashMap from role name to a List of ids, a Set of ids or
     * one trimmed id String, according to which deferLinking method recorded it.
     */
    public final HashMap links = new HashMap();

    /**
     * Set at the start of read from the extent's outermost package; after parsing, its roots are
     * filtered to build the result.
     */
    @ReferencedByCodeGenerator(since = "?")
    protected MDFOutermostPackage repository;

    /**
     * Starts as TopLevelState; startElement, endElement and characters are forwarded to whatever
     * state this holds at the time.
     */
    private State state = new TopLevelState(this);

    /**
     * Pool of element states; createElementState takes the last one added before it builds a new
     * one.
     */
    private List elementStates = new ArrayList();

    /**
     * The given state is handed out again by the next createElementState, last in first out.
     */
    public void insertElementState(XMIElementState s) {
        elementStates.add(s);
    }

    protected XMI11ReaderSAX2() {
    }

    /**
     * All later SAX content events go to newState.
     */
    public void setState(State newState) {
      state = newState;
    }

    /**
     * The locator is dropped, so no document position is kept for messages.
     */
    public void setDocumentLocator(Locator locator) {
    };

    public final State getState() {
        return state;
    }

    /**
     * Of the abstract methods in this class, only getEnumValue is called here (by
     * createEnumState); the others are hooks for subclasses.
     */
    public abstract Class getAssociationClass(String packageName, String assocName);

    public abstract int getCollectionKind(Class assocClass, String roleName);

    public abstract MDFStruct getStructObject(Class structClass, List values);

    public abstract void referenceSetting(MDFObject mdfObject, Attributes attrs);

    public abstract void createStateByName(String nsURI, String localName, Attributes attrs);

    public abstract boolean processAssociationAttributes(Attributes attrs, Class anAssociationClass);

    // Deferred linking: resolves the collected xmi.id references into objects
   public void linking() {
        // For each object and role, stored ids become objects: a List keeps order and duplicates,
        // so ["a","b","a"] gives [obj(a), obj(b), obj(a)]; a Set becomes a HashSet of objects; a
        // String becomes one object. Ids missing from id2obj give null.
        Set elements = links.keySet();
        for (Iterator iElements = elements.iterator(); iElements.hasNext();) {
            MDFObject e = (MDFObject) iElements.next();
            HashMap elMap = (HashMap) links.get(e);
            Set keys = elMap.keySet();
            for (Iterator iKeys = keys.iterator(); iKeys.hasNext();) {
                String propname = (String) iKeys.next();
                Object o = elMap.get(propname);
                List list;
                if ( o instanceof List) {
                    List xmiids = (List) o;
                    list = toObjList(xmiids);
                    e.mdfSetValue(propname, list);
                } else if ( o instanceof Set) {
                    // The Set is copied into a list only to reuse toObjList; the HashSet built
                    // from the result merges duplicate objects, and all unknown ids collapse into
                    // one null.
                    List xmiids = new ArrayList((Set) o);
                    list = toObjList(xmiids);
                    e.mdfSetValue(propname, new HashSet(list));
                } else if (o instanceof String) {
                    // The String was trimmed by deferLinkingRef, so it matches an id2obj key
                    // exactly.
                    MDFObject mdfEl = (MDFObject) id2obj.get(o);
                    e.mdfSetValue(propname, mdfEl);
                }
            }
        }
    }


    /**
     * Reads the file into the package. A fault of the file or of its content is thrown (see
     * read(InputStream, RefPackage)).
     */
    public void read(MDFOutermostPackage extent, String file) {
        // Try-with-resources closes the stream even when parsing throws; what this catch sees is
        // failure to open or close the file, because read(InputStream, RefPackage) wraps its own
        // IOExceptions.
        try (InputStream fis = new BufferedInputStream(new FileInputStream(new File(file)))) {
            read(extent, fis);
        } catch (IOException ex) {
            throw new MDFRuntimeException("XMI file not read: " + file, ex);
        }
    }

    public void read(MDFOutermostPackage extent, InputStream is) {
        // Delegates with the argument order swapped; the collection of roots is discarded.
        read(is, (RefPackage) extent);
    }

    /**
     * Reads the XMI into the outermost package of the extent and answers the roots of the extent.
     * An unreadable document is thrown as MDFRuntimeException; what the reader's methods throw for
     * its content (e.g. createMDFObject for an element that names no class) is thrown as it is.
     */
    public Collection read(InputStream is, RefPackage extent) {
        Collection extentContent = new ArrayList();
        try {
            // The extent must be an MDFPackageImpl, otherwise the cast throws ClassCastException,
            // which the catch below does not wrap.
            repository = ((MDFPackageImpl) extent).mdfGetOutermostPackage();


            SAXParserFactory factory = SAXParserFactory.newInstance();
            // Namespace awareness gives the states a separate uri and localName; with validation
            // on, DTD violations go to error, which ignores them, so only fatal errors stop the
            // parse.
            factory.setNamespaceAware(true);
            factory.setValidating(true);
            SAXParser parser = factory.newSAXParser();
            XMLReader myReader = parser.getXMLReader();
            myReader.setContentHandler(this);
            myReader.setErrorHandler(this);
            // Every external entity, including a referenced DTD, resolves to empty input, so
            // nothing outside the stream is opened.
            myReader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            // Parsing drives the callbacks below; endDocument runs linking before this call
            // returns, so references are already set when the roots are collected.
            myReader.parse(new InputSource(is));

            // Collect the roots that belong to the given extent
            Collection roots = repository.getRoots();
            // The outermost package may hold roots of several extents; only those whose immediate
            // package is this extent, by identity, are returned.
            for (Iterator iroots = roots.iterator() ; iroots.hasNext() ; ) {
                MDFObject o = (MDFObject) iroots.next();
                if (o.refImmediatePackage() == extent) {
                    extentContent.add(o);
                }
            }
            return extentContent;
        } catch (SAXException | ParserConfigurationException | IOException ex) {
            throw new MDFRuntimeException("XMI not read: " + ex.getMessage(), ex);
        }
    }



    public void startDocument() throws SAXException {
    }

    public void endDocument() throws SAXException {
        // Running after the last element lets references point forward to objects defined later in
        // the document.
        linking(); // Linking is done
    }

    public void startPrefixMapping(String prefix, String uri) throws SAXException {
  }

    public void endPrefixMapping(String prefix) throws SAXException {
    }

    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
        state.startElement(uri, localName, qName, atts);
    }

    public void endElement(String uri, String localName, String qName) throws SAXException {
        state.endElement(uri, localName, qName);
    }
    /**
     * Warnings are dropped.
     */
    public void warning(SAXParseException exception) {
    }

    public void error(SAXParseException exception) {
    }

    /**
     * Rethrowing stops parsing; read then wraps the exception as MDFRuntimeException.
     */
    public void fatalError(SAXParseException exception) throws SAXException {
        throw exception;
    }


    public void characters(char[] ch, int start, int length) throws SAXException {
        state.characters(ch, start, length);
    }

    /**
     * Ignorable whitespace is not forwarded, so states only see text reported through characters.
     */
    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {}

    public void skippedEntity(String name) throws SAXException {
    }


    public void processingInstruction(String target, String data) throws SAXException {
    }

    public abstract void processElementAttributes(MDFObject e, Attributes attrs);


    public abstract MDFObject createMDFObject(String nsURI, String localName);

    /**
     * The role names an unqualified attribute holding space-separated ids; an absent or empty
     * value records nothing. Ids are appended to any list already recorded for the same object and
     * role, so "id1 id2" then "id3" gives ["id1","id2","id3"].
     */
    @ReferencedByCodeGenerator(since = "?")
    protected void deferLinkingList(MDFObject e, Attributes attrs, String role) {
       String refVal = attrs.getValue("", role);
       if (refVal != null && !"".equals(refVal)) {
           HashMap map;
           if (links.get(e) == null) {
               map = new HashMap();
           } else {
               map = (HashMap) links.get(e);
           }
          Object o = map.get(role);
          List list;
          if ( o == null ) {
              list = new ArrayList();
          } else {
              list = (List) o;
          }
          parseXMIIDs(refVal, list);
          map.put(role, list);
          links.put(e, map);
       }
    }


    /**
     * Same as deferLinkingList but collects into a Set, so an id repeated within or across calls
     * is kept once.
     */
    @ReferencedByCodeGenerator(since = "?")
    protected void deferLinkingSet(MDFObject e, Attributes attrs, String role) {
       String refVal = attrs.getValue("", role);
       if (refVal != null && !"".equals(refVal)) {
           HashMap map;
           if (links.get(e) == null) {
               map = new HashMap();
           } else {
               map = (HashMap) links.get(e);
           }
          Object o = map.get(role);
          Set set;
          if ( o == null ) {
              set = new HashSet();
          } else {
              set = (Set) o;
          }
          parseXMIIDs(refVal, set);
          map.put(role, set);
          links.put(e, map);
       }
    }

    /**
     * Stores the whole trimmed value as one id without splitting, so " a " becomes "a"; a later
     * call for the same role replaces the earlier id.
     */
    @ReferencedByCodeGenerator(since = "?")
    protected void deferLinkingRef(MDFObject e, Attributes attrs, String role) {
      String refVal = attrs.getValue("", role);
      if (refVal != null && !"".equals(refVal)) {
          HashMap map;
          if (links.get(e) == null) {
              map = new HashMap();
          } else {
              map = (HashMap) links.get(e);
          }
          map.put(role, refVal.trim());
          links.put(e, map);
      }
    }





    /**
     * Splits on the space character only: "x1  x2" adds "x1" and "x2" with no empty token, but
     * tabs or line breaks stay inside tokens.
     */
    protected void parseXMIIDs(String xmiids, Collection col) {
        StringTokenizer stk = new StringTokenizer(xmiids, " ");
        while (stk.hasMoreElements()) {
            String id = stk.nextToken();
            col.add(id);
        }
    }

    /**
     * The attribute is looked up by its qualified name; a missing attribute gives 0, while a
     * malformed value throws NumberFormatException, which read does not wrap.
     */
    protected final int processInt(Attributes attrs, String name) {
        String val = attrs.getValue(name);
        if (val != null ) {
            return Integer.parseInt(val);
        } else {
           return 0;
        }
    }
    /**
     * Any value other than "true", ignoring case, gives false, as does a missing attribute.
     */
    protected final boolean processBoolean(Attributes attrs, String name) {
        String val = attrs.getValue(name);
        if (val != null) {
            return Boolean.valueOf(val).booleanValue();
        } else {
           return false;
        }
    }

    /**
     * Missing gives 0; a malformed value throws NumberFormatException, as in processDouble and
     * processLong below.
     */
    protected final float processFloat(Attributes attrs, String name) {
        String val = attrs.getValue(name);
        if (val != null) {
            return Float.parseFloat(val);
        } else {
           return 0;
        }
    }

    protected final double processDouble(Attributes attrs, String name) {
        String val = attrs.getValue(name);
        if (val != null) {
            return Double.parseDouble(val);
        } else {
           return 0;
        }
    }


    protected final long processLong(Attributes attrs, String name) {
        String val = attrs.getValue(name);
        if (val != null) {
            return Long.parseLong(val);
        } else {
           return 0;
        }
    }

    /**
     * Returns the raw literal, or null when the attribute is missing; no enum lookup happens here.
     */
    protected final String processEnum(Attributes attrs, String name) {
        return attrs.getValue(name);
    }

    /**
     * A missing attribute gives the epoch date, new Date(0), not null.
     */
    protected final Date processDate(Attributes attrs, String name) {
        String val = attrs.getValue(name);
        if (val != null) {
            return MDFObjectUtil.convertToDate( val );
        } else {
           return new Date ( 0 );
        }
    }

   protected final SimpleDate processSimpleDate(Attributes attrs, String name) {
        String val = attrs.getValue(name);
        if (val != null) {
          // Builds the SimpleDate from the millisecond time of the converted Date.
          return new SimpleDate(  MDFObjectUtil.convertToDate( val ).getTime()  );
        } else {
          return new SimpleDate(  0  );
        }
    }


    /**
     * dvalue is returned only when the attribute is absent; an empty value is returned as it is.
     */
    protected final String processString(Attributes attrs, String name, String dvalue) {
        String val = attrs.getValue(name);
        if (val != null) {
            return val;
        } else {
           return dvalue;
        }
    }

    /**
     * Pattern shared by the create*State helpers: keep the current state s, make the new state
     * current so later events reach it, then push it onto s. This one returns the new state so the
     * caller can configure it further.
     */
    protected final XMIAttrAsElemState createAttrAsElemState(String attrName, int kind) {
        State s = getState();
        state = new XMIAttrAsElemState(this);
        ((XMIAttrAsElemState) state).setColKind(kind);
        ((XMIAttrAsElemState) state).setPropName(attrName);
        s.push(state);
        return ((XMIAttrAsElemState) state);
    }

    /**
     * xmi.value is read as an unqualified attribute and xml:lang through the XML namespace URI;
     * both are null when absent.
     */
    protected final void createSimpleAttrStringState(boolean isSingle, String attrName, Attributes attrs) {
       State s = getState();
       state = new XMISimpleAttrStringState(this);
       ((XMISimpleAttrStringState) state).setIsSingle(isSingle);
       ((XMISimpleAttrStringState) state).setAttrName(attrName);
       ((XMISimpleAttrStringState) state).setXmiValue(attrs.getValue("", "xmi.value"));
       ((XMISimpleAttrStringState) state).setLanguage(attrs.getValue(XMLConstants.XML_NS_URI, "lang"));
       s.push(state);
    }

    protected final void createSimpleAttrBooleanState(boolean isSingle, String attrName, Attributes attrs) {
       State s = getState();
       state = new XMISimpleAttrBooleanState(this);
       ((XMISimpleAttrBooleanState) state).setIsSingle(isSingle);
       ((XMISimpleAttrBooleanState) state).setAttrName(attrName);
       ((XMISimpleAttrBooleanState) state).setXmiValue(attrs.getValue("", "xmi.value"));
       s.push(state);
    }

    protected final void createSimpleAttrLongState(boolean isSingle, String attrName, Attributes attrs) {
       State s = getState();
       state = new XMISimpleAttrLongState(this);
       ((XMISimpleAttrLongState) state).setIsSingle(isSingle);
       ((XMISimpleAttrLongState) state).setAttrName(attrName);
       ((XMISimpleAttrLongState) state).setXmiValue(attrs.getValue("", "xmi.value"));
       s.push(state);
    }

    protected final void createSimpleAttrULongState(boolean isSingle, String attrName, Attributes attrs) {
       State s = getState();
       state = new XMISimpleAttrULongState(this);
       ((XMISimpleAttrULongState) state).setIsSingle(isSingle);
       ((XMISimpleAttrULongState) state).setAttrName(attrName);
       ((XMISimpleAttrULongState) state).setXmiValue(attrs.getValue("", "xmi.value"));
       s.push(state);
    }


    protected final void createSimpleAttrFloatState(boolean isSingle, String attrName, Attributes attrs) {
       State s = getState();
       state = new XMISimpleAttrFloatState(this);
       ((XMISimpleAttrFloatState) state).setIsSingle(isSingle);
       ((XMISimpleAttrFloatState) state).setAttrName(attrName);
       ((XMISimpleAttrFloatState) state).setXmiValue(attrs.getValue("", "xmi.value"));
       s.push(state);
    }

    protected final void createSimpleAttrDoubleState(boolean isSingle, String attrName, Attributes attrs) {
       State s = getState();
       state = new XMISimpleAttrFloatState(this);
       ((XMISimpleAttrFloatState) state).setIsSingle(isSingle);
       ((XMISimpleAttrFloatState) state).setAttrName(attrName);
       ((XMISimpleAttrFloatState) state).setXmiValue(attrs.getValue("", "xmi.value"));
       s.push(state);
    }

    /**
     * The enum value passed in is already resolved, so the state only stores it under attrName.
     */
    protected final void createSimpleAttrEnumState(String attrName, Object value) {
       State s = getState();
       state = new XMISimpleAttrEnumState(this);
       ((XMISimpleAttrEnumState) state).setAttrName(attrName);
       ((XMISimpleAttrEnumState) state).setEnumValue(value);
       s.push(state);
    }

    /**
     * With an inline xmi.value the literal is resolved at once through getEnumValue; without it, a
     * state that knows enumClass is pushed to take the value from the element's content.
     */
    protected final void createEnumState(String attrName, Attributes attrs, Class enumClass) {
       String enumValue = attrs.getValue("", "xmi.value");
       if (enumValue != null) {
          createSimpleAttrEnumState(attrName, getEnumValue(enumClass, enumValue));
       } else {
          State s = getState();
          state = new XMIAttrEnumAsElemState(this);
          ((XMIAttrEnumAsElemState) state).setAttrName(attrName);
          ((XMIAttrEnumAsElemState) state).setEnumClass(enumClass);
          s.push(state);
       }
    }

    public abstract Object getEnumValue(Class enumClass, String literal);

    /**
     * The struct class is stored so the pushed state knows which struct to build for propName.
     */
    protected final void createStructAttrState(String propName, Class structClass) {
       State s = getState();
       state = new XMIStructAttrState(this);
       ((XMIStructAttrState) state).setPropName(propName);
       ((XMIStructAttrState) state).setStructClass(structClass);
       s.push(state);
    }

    /**
     * kind is stored as the collection kind; the *_KIND constants below give the int values.
     */
    protected final void createCompositionState(String propName, int kind) {
        State s = getState();
        state = new XMICompositionState(this);
        ((XMICompositionState)state).setColKind(kind);
        ((XMICompositionState)state).setPropName(propName);
        s.push(state);
    }

    /**
     * Pushes a state for a reference written as a child element, named by propName.
     */
    protected final void createRefAsElemState(String propName) {
       State s = getState();
       state = new XMIRefAsElemState(this);
       ((XMIRefAsElemState) state).setRefName(propName);
       s.push(state);
    }



    /**
     * Reuses the most recently pooled state when there is one; the object is bound only after the
     * push, so the state is already current when it receives el.
     */
    public final void createElementState(MDFObject el) {
        State s = getState();
        int size = elementStates.size();
        if (size != 0) {
          state = ((XMIElementState) elementStates.remove(size - 1));
        } else {
          state = new XMIElementState(this);
        }
        s.push(state);
        ((XMIElementState) state).bindObject(el);
    }


    /**
     * The result has one entry per id, in the same order, with null for ids not in id2obj.
     */
    private List toObjList(List xmiids) {
        List list = new ArrayList();

        for (Iterator ixmiids = xmiids.iterator(); ixmiids.hasNext();) {
            String id = (String) ixmiids.next();
            list.add(id2obj.get(id));
        }
        return list;
    }

    /**
     * Int codes for collection kinds, taken as int by createAttrAsElemState and
     * createCompositionState; linking does not read them.
     */
    public final static int OTHER_KIND = -1;
    public final static int LIST_KIND = 0;
    public final static int SET_KIND = 1;
    public final static int REF_KIND = 2;
    public final static int COLLECTION_KIND = 3;

    // Map from local class names to classes; when null, internalGetClass4LocalName is used
    @Deprecated
    public Map getLocalName2Class() {
       return null;
    }

     /**
      * With the default null map, lookup goes to internalGetClass4LocalName; a subclass that
      * returns a map gets lookup by name, where an unknown name gives null and a mapped class that
      * is not an MDFObject makes asSubclass throw ClassCastException.
      */
     @ReferencedByCodeGenerator(since = "?")
    public Class<? extends MDFObject> getClass4LocalName(String localClassName) {
       if (getLocalName2Class() == null) {
           return internalGetClass4LocalName(localClassName);
       } else {
           return getLocalName2Class().get(localClassName) != null ? ((Class<MDFObject>) getLocalName2Class().get(localClassName)).asSubclass(MDFObject.class) : null;
       }
    }

    /**
     * Unlike getClass4LocalName, this consults no map and always asks the hook.
     */
    public Class<? extends MDFClass<?>> getClassClass4LocalName(String localClassName) {
        return internalGetClassClass4LocalName(localClassName);
    }

    /**
     * The internalGet* hooks in this class all return null; a subclass overrides them to map names
     * to its generated classes.
     */
    protected Class<? extends MDFClass<?>> internalGetClassClass4LocalName(String localClassName) {
        return null;
    }

    protected Class<? extends MDFObject> internalGetClass4LocalName(String localClassName) {
        return null;
    }

    /**
     * Both lookups by namespace URI and short name delegate straight to their hooks, so results
     * depend entirely on the subclass.
     */
    public Class<? extends MDFObject> getClass(String nsURI, String shortName) {
      return internalGetClass( nsURI,  shortName );
    }

    protected Class<? extends MDFObject> internalGetClass(String nsURI, String shortName) {
       return null;
    }

    public Class<? extends MDFClass<?>> getClassClass(String nsURI, String shortName) {
       return internalGetClassClass( nsURI,  shortName );
    }

    protected Class<? extends MDFClass<?>> internalGetClassClass(String nsURI, String shortName) {
       return null;
    }

     /**
      * Gives null unless a subclass overrides internalGetQualifiedName.
      */
     public String getQualifiedName(String nsURI, String shortName) {
       return internalGetQualifiedName(nsURI,  shortName) ;
     }

     protected String internalGetQualifiedName(String nsURI, String shortName) {
        return null;
     }


}
