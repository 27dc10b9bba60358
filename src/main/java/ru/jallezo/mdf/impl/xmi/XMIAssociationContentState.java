package ru.jallezo.mdf.impl.xmi;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

import ru.jallezo.mdf.impl.XMI11ReaderSAX2;

/** Class represents state of XMI11 stream when an element describes an association
 * rather than an object; it's state can <u>only</u> parse
 * the element content and passes the {@link org.xml.sax.Attributes } of the element
 * to the {@link ru.jallezo.mdf.impl.XMI11ReaderSAX2#processAssociationAttributes} method
 */
public class XMIAssociationContentState extends State {

	/** Introduces the associtaion class */
	public Class cls = null;

	public XMIAssociationContentState() {
	}

	public XMIAssociationContentState( XMI11ReaderSAX2 ref) {
		super( ref);
	}

	public int type = -1;
	/**
	 *  Describes states:  <BR>
	 *        PRE_START is the state before the association element has been started <BR>
	 */
	public static final int PRE_START = -1;
	/**
	 *  Describes states:  <BR>
	 *        ASC_STATE is the state during parsing the AssociationClass <BR>
	 */
	public static final int ASC_STATE = 0;
	/**
	 *  Describes states:  <BR>
	 *        FIRST_ROLE_STATE is the startElement event fired and so the state parses the first role of the Association <BR>
	 */
	public static final int FIRST_ROLE_STATE = 1;
	/**
	 *  Describes states:  <BR>
	 *        SECOND_ROLE_STATE is the startElement event fired and so the state parses the second role of the Association <BR>
	 */
	public static final int SECOND_ROLE_STATE = 2;
	/**
	 *  Describes states:  <BR>
	 *        BETWEEN_IDREFS_STATE is the endElement event fired and so the state waits for the second role of the Association <BR>
	 */
	public static final int BETWEEN_IDREFS_STATE = 3;
	/**
	 *  Describes states:  <BR>
	 *        FIRST_IDREF_STATE is the start of the idref object response first role <BR>
	 */
	public static final int FIRST_IDREF_STATE = 4;
	/**
	 *  Describes states:  <BR>
	 *        SECOND_IDREF_STATE is the start of the idref object response second role <BR>
	 */
	public static final int SECOND_IDREF_STATE = 5;

	private String idref1 = null;
	private String locName1 = null;
	private String idref2 = null;
	private String locName2 = null;
	private boolean isAsAttribute = false;

	public void startElement(String uri, String localName, String qName, Attributes attrs) throws SAXException {
		// type advances PRE_START, ASC_STATE, FIRST_ROLE, FIRST_IDREF, back to FIRST_ROLE,
		// BETWEEN_IDREFS, SECOND_ROLE, SECOND_IDREF, then back through SECOND_ROLE to ASC_STATE.
		switch( this.type) {
			case PRE_START :
				// check for attributes specifying the association ends
				this.isAsAttribute = sax2.processAssociationAttributes( attrs, cls);
				this.type = ASC_STATE;
				break;
			case ASC_STATE :
				// change the state to FIRST_ROLE_STATE
				this.type = FIRST_ROLE_STATE;
				// gives the role name
				locName1 = qName.substring( qName.indexOf( '.')+1, qName.length());
				break;
			case FIRST_ROLE_STATE :
				// change the state to FIRST_IDREF_STATE
				this.type = FIRST_IDREF_STATE;
				// get the IDREF of the first object
				idref1 = attrs.getValue( "", "xmi.idref");
				break;
			case SECOND_ROLE_STATE :
				// change the state to SECOND_IDREF_STATE
				this.type = SECOND_IDREF_STATE;
				// get the IDREF of the second object
				idref2 = attrs.getValue( "", "xmi.idref");
				break;
			case BETWEEN_IDREFS_STATE :
				// change the state to SECOND_ROLE_STATE
				this.type = SECOND_ROLE_STATE;
				// gives the role name
				locName2 = qName.substring( qName.indexOf( '.')+1, qName.length());
				break;
			default :
				break;
		}
	}

	public void endElement( String uri, String localName, String qName) throws SAXException {
		switch( this.type) {
			case PRE_START :
				break;
			case ASC_STATE :
				// Ends read from child elements are sent as two plain CDATA attributes, named by
				// role, with the idrefs as values.
				if( !this.isAsAttribute) {
					AttributesImpl attributes = new AttributesImpl();
					attributes.addAttribute( "", locName1, locName1, "CDATA", idref1);
					attributes.addAttribute( "", locName2, locName2, "CDATA", idref2);
					sax2.processAssociationAttributes( attributes, cls);
				}
				// The association's own end tag closes this state and control returns to the
				// enclosing one.
				this.pop();
				sax2.setState( this.getUpperState());
				break;
			case FIRST_ROLE_STATE :
				// change the state to BETWEEN_IDREFS_STATE
				this.type = BETWEEN_IDREFS_STATE;
				break;
			case SECOND_ROLE_STATE :
				// change the state to ASC_STATE
				this.type = ASC_STATE;
				break;
			case BETWEEN_IDREFS_STATE :
				break;
			case FIRST_IDREF_STATE :
				// change the state back to FIRST_ROLE_STATE
				this.type = FIRST_ROLE_STATE;
				break;
			case SECOND_IDREF_STATE :
				// change the state back to SECOND_ROLE_STATE
				this.type = SECOND_ROLE_STATE;
				break;
			default :
				break;
		}
	}

        protected State cleanup() {
            this.outer = null;
            this.stack.clear();

            this.cls = null;
            this.isAsAttribute = false;
            // Resets to PRE_START so the next startElement reads the association attributes again.
            this.type = PRE_START;
            this.idref1 = null;
            this.idref2 = null;
            this.locName1 = null;
            this.locName2 = null;
            return this;
        }
}
