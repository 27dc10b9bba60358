package ru.jallezo.mdf.impl.xmi;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.XMI11ReaderSAX2;

/**
 * A reference written as element ("Owner.reference" with nested xmi.idref elements). The ids are
 * collected and handed to the deferred linking of the reader at the end tag: a list for a
 * multi-valued reference, the single id otherwise.
 */
public class XMIRefAsElemState extends State {

	private String refName = null;
	private final List<String> xmiIds = new ArrayList<>();
	/** Number of open idref elements inside the reference element. */
	private int openIdRefs = 0;

	public XMIRefAsElemState() {
	}

	public XMIRefAsElemState(XMI11ReaderSAX2 ref) {
		super(ref);
	}

	public void setRefName(String name) {
		refName = name;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attrs) throws SAXException {
		String idref = attrs.getValue("xmi.idref");
		if (idref != null) {
			// Idref values are trimmed of surrounding whitespace, but xmi.id values are used as
			// they are.
			xmiIds.add(idref.trim());
			openIdRefs++;
			return;
		}
		// An element defined in place is created like any other element and referenced by its id.
		MDFObject e = sax2.createMDFObject(uri, localName);
		if (e != null) {
			String id = attrs.getValue("xmi.id");
			this.putElement(e, id);
			// An element defined in place without xmi.id is created but never referenced.
			if (id != null) {
				xmiIds.add(id);
			}
			sax2.processElementAttributes(e, attrs);
			sax2.createElementState(e);
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public void endElement(String uri, String localName, String qName) throws SAXException {
		// An idref element ends without a nested state; only the end of the reference element
		// itself hands over the ids.
		if (openIdRefs > 0) {
			openIdRefs--;
			return;
		}
		// Without an element owner there is nothing to link, so the collected ids are dropped.
		if (!(this.outer instanceof XMIElementState)) {
			this.pop();
			sax2.setState(this.getUpperState());
			return;
		}
		MDFObject container = ((XMIElementState) this.outer).element;
		if (!xmiIds.isEmpty()) {
			// There is one map per container, holding the pending ids keyed by reference name.
			HashMap<String, Object> map = (HashMap<String, Object>) sax2.links.get(container);
			if (map == null) {
				map = new HashMap<>();
				sax2.links.put(container, map);
			}
			Class<?> type = container.mdfGetFeatureType(refName);
			if (type != null && Collection.class.isAssignableFrom(type)) {
				Object old = map.get(refName);
				// Ids from several reference elements for the same multi-valued reference are
				// appended, for example [a] and then [b, c] give [a, b, c].
				List<String> ids = old instanceof List ? (List<String>) old : new ArrayList<>();
				ids.addAll(xmiIds);
				map.put(refName, ids);
			} else {
				// Only the first id is kept, and it replaces any earlier one; this branch is also
				// taken when the feature type is null.
				map.put(refName, xmiIds.get(0));
			}
		}
		this.pop();
		sax2.setState(this.getUpperState());
	}
}
