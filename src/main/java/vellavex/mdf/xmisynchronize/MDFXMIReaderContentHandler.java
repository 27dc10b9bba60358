package vellavex.mdf.xmisynchronize;

import vellavex.mdf.bridge.IMDFModelBridge;
import vellavex.mdf.util.UUIDFactory;
import vellavex.utilities.Pair;
import vellavex.utilities.concurrent.ICallable;
import vellavex.utilities.io.AuthorityMode;
import vellavex.utilities.status.ResultStatus;

import com.elredor.generalStore.model.GModelBridgeException;
import com.elredor.generalStore.model.MDFDuplicateXMIIDException;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

import almeRel.VersionedElement;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.IllegalAuthorityCreateException;
import ru.jallezo.mdf.impl.MDFAttributeInfo;
import ru.jallezo.mdf.impl.MDFFeatureInfo;
import ru.jallezo.mdf.impl.MDFListImpl;
import ru.jallezo.mdf.impl.MDFMarkerAttributeInfo;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import ru.jallezo.mdf.impl.MDFRelationInfo;

/**
 * A handler class for loading the content of a MDF model
 */
public class MDFXMIReaderContentHandler extends AbstractMDFXMIReaderHandler
{
	/** The bridge related to the model */
	private IMDFModelBridge<?, ?, ?> _bridge;

	/**
	 * A Map for remembering ordered relations which need to be resolved.
	 * As Key a pair of values is expected:
	 * <ol>
	 * 	<li>value1: xmi id of the object which is used as source for the relation</li>
	 * 	<li>value2: feature name of the relation</li>
	 * </ol>
	 * The value is expected to contain a pattern which matches ids which are in a serialized string and represent
	 * objects which should be added to the ordered list
	 */
	private Map<Pair<String, String>, Matcher> _pendingOrderedRelations = new HashMap<>();

	/**
	 * A set which stores duplicate IDs. Those IDs are ignored in the process.
	 */
	private Set<String> _duplicateIds = new HashSet<>();

	/**
	 * Flag for indicating whether elements are created with a fixed revision branch for non version objects
	 */
	private boolean _fixingRevisionBranch;

	/**
	 * The current Authority Mode, which determines the behavior for unauthorized access
	 */
	private AuthorityMode _authorityMode;

	/**
	 * Flag for indicating whether invisible elements are present
	 */
	private boolean _invisibleElementsPresent;

	/**
	 * Flag for indicating whether the newest revision status in the XMI is ignored on import. If this flag is
	 * false, the newest revision status in the XMI is applied to the objects.
	 */
	private boolean _ignoreNewestRevision;

	/**
	 * Stores ids of elements which were unresolved due to restrictions
	 */
	private Set<String> _unresolvedIds = new HashSet<String>();

	/**
	 * Initializes the handler
	 */
	public MDFXMIReaderContentHandler(
		IMDFModelBridge<?,?,?> bridge, boolean fixingRevisionBranch, boolean ignoreNewestRevision, AuthorityMode authorityMode)
	{
		// Keeps the bridge that supplies both the outermost package and the lookups by xmi id for
		// every element of this load.
		_bridge = bridge;
		_fixingRevisionBranch = fixingRevisionBranch;
		_authorityMode = authorityMode;
		_invisibleElementsPresent = false;
		_ignoreNewestRevision = ignoreNewestRevision;
	}

	/**
	 * Initializes the handler
	 */
	public MDFXMIReaderContentHandler(
		IMDFModelBridge<?,?,?> bridge, boolean fixingRevisionBranch, AuthorityMode authorityMode)
	{
		// Passing false here means the newest revision status found in the XMI is applied to the
		// objects.
		this(bridge, fixingRevisionBranch, false, authorityMode);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void startElement(final String uri, final String localName, final String qName, final Attributes attributes)
		throws SAXException
	{
		//Standard model parsing is only handled, when the current element is not a tagged value
		//Only Elements which do not contain "." in their localName are part of standard model parsing, tagged values have
		//a "." in their name
		if(localName.indexOf(".")!=-1)
			return;

		// With DISABLED, authority checks are switched off only for the duration of this element,
		// since the try-with-resources closes the scope.
		if(AuthorityMode.DISABLED.equals(_authorityMode))
		{
			MDFOutermostPackageImpl mdfOutermostPackage = (MDFOutermostPackageImpl) _bridge.getGenericExtend();
			try (MDFOutermostPackageImpl.MDFAutoCloseable cl = mdfOutermostPackage.execWithAuthorityManagementDisabled()) {
				startElementWithStates(uri, localName, attributes);
			}
		}
		else
		{
			startElementWithStates(uri, localName, attributes);
		}
	}

	/**
	 * The model-loading states are always entered, and the fixed revision branch is only added on
	 * top when it was requested.
	 */
	private void startElementWithStates(String uri, String localName, Attributes attributes) {
		MDFOutermostPackageImpl outermost = (MDFOutermostPackageImpl) _bridge.getGenericExtend();
		outermost.runWithNecessaryStatesForModelLoading(new ICallable<Void, RuntimeException>() {
			@Override
			public Void call() {
				//If requested, the element is created with the revision branch fixed for all non version objects
				if(_fixingRevisionBranch)
					outermost.runWithFixingRevisionBranch4NonVersionObjects(new ICallable<Void, RuntimeException>() {

						@Override
						public Void call() {
							internalStartElement(uri, localName, attributes);
							return null;
						}
					});
				else
					internalStartElement(uri, localName, attributes);
				return null;
			}
		});
	}

	protected void internalStartElement(final String uri, final String localName, final Attributes attributes)
	{
		try
		{
			String namespace = uri;
			// Elements in the UML 1.4 namespace are looked up with a null namespace; every other
			// uri is passed through unchanged.
			if(uri!=null && "omg.org/UML/1.4".equals(uri))
				namespace = null;
			MDFObject object = null;
			String xmiid = null;
			try
			{
				object = _bridge.createMDFObjectByName(localName, namespace);
			}
			catch(IllegalAuthorityCreateException ex)
			{
				// A restricted create is only tolerated in ENABLED_CONTINUE_ON_RESTRICTION mode;
				// in every other mode the exception propagates to the caller.
				if(!_authorityMode.equals(AuthorityMode.ENABLED_CONTINUE_ON_RESTRICTION))
					throw ex;
				//The object could not be created due to a restriction,
				//so the xmi id has to be retrieved by hand from the attributes
				for(int i=0;i<attributes.getLength();i++)
				{
					if(attributes.getQName(i).equals("xmi.id"))
					{
						xmiid = getXMIID(attributes.getValue(i));
						// Recording the id lets later references to this element be recognised as
						// unresolved instead of reported as unknown.
						_unresolvedIds.add(xmiid);
					}
				}
			}
			// A null object whose id was recorded as unresolved is skipped without an error; any
			// other null object is reported as an unknown class.
			if(object!=null)
			{
				applyAttributes(object, attributes);
			}
			else if(!_unresolvedIds.contains(xmiid))
				addError(ReaderErrorType.UNKNOWN_CLASS, ResultStatus.createError(MessageFormat.format(
					"Could not find class for localName: ''{0}'' with nsURI: ''{1}''", localName, uri)));
		}
		catch (GModelBridgeException e)
		{
			addError(ReaderErrorType.UNKNOWN_CLASS, ResultStatus.createError(MessageFormat.format(
				"Could not find class for localName: ''{0}'' with nsURI: ''{1}''", localName, uri)));
		}
	}

	/**
	 * Reads the special xmi and gmd attributes first, then applies relations and plain attributes,
	 * and writes marker attributes last.
	 */
	private void applyAttributes(MDFObject object, Attributes attributes)
	{
		int length = attributes.getLength();

		List<Pair<MDFFeatureInfo, String>> sortedAttributes = new ArrayList<Pair<MDFFeatureInfo,String>>();
		List<Pair<MDFFeatureInfo, String>> markerAttributes = new ArrayList<Pair<MDFFeatureInfo,String>>();

		String xmiid = null;
		String uuidStr = null;

		String checkedOut = null;
		String latest = null;

		//Read out xmi.id and uuid. As these are represented as string the uuid is not parsed into an UUID yet.
		//The uuid is used to find out later whether an object already existed
		FOR_LOOP: for(int i=0;i<length;i++)
		{
			String value = attributes.getValue(i);
			// An empty attribute value is treated the same as an absent one.
			if(value!=null && value.isEmpty())
				value = null;
			String qName = attributes.getQName(i);
			if(qName==null)
				continue FOR_LOOP;
			if("xmi.id".equals(qName))
				xmiid = getXMIID(value);
			else if("xmi.uuid".equals(qName))
				uuidStr = value;
			else if("gmd.checkout".equals(qName))
				checkedOut = value;
			else if("gmd.latest".equals(qName))
				latest = value;
			else
			{
				MDFFeatureInfo info = null;
				try
				{
					info = object.mdfGetClass().mdfGetFeatureInfo(qName);
				}
				catch(IllegalArgumentException ex)
				{
					addError(ReaderErrorType.ILLEGAL_ARGUMENT, ResultStatus.createWarning(MessageFormat.format(
						"Illegal argument - Could not read feature {0} for object with UUID {1}", qName, object.getUUID())));
					continue FOR_LOOP;
				}

				//Marker attributes are separated from the other attributes and relations,
				//we should handle markerAttributes at last

				if(info instanceof MDFMarkerAttributeInfo)
					markerAttributes.add(new Pair<MDFFeatureInfo, String>(info, value));
				else
					sortedAttributes.add(new Pair<MDFFeatureInfo, String>(info, value));
			}
		}

		try
		{
			// The xmi id has to be set before relations are read, because ordered relations are
			// remembered under object.getXMIID().
			object.mdfSetXmiId(xmiid);
		}
		catch(MDFDuplicateXMIIDException ex)
		{
			//If an object with the same xmi id and the same uuid already exists in the model,
			//the new object is removed again and reported as duplicate
			MDFObject oldObject = object.mdfGetOutermostPackage().getElementByXmiId(xmiid);
			if (oldObject != null)
			{
				String originalUUID = oldObject.getUUID();
				// A clash with a different uuid is not handled here, so processing continues with
				// the new object.
				if (originalUUID.equals(uuidStr))
				{
					object.mdfDeleteInContext();
					// Check the parent IDs up to the root. If any of them is
					// among the duplicated IDs, then this ID is a duplicate
					// too.
					MDFObject currentObject = oldObject.refImmediateComposite();
					// If an ancestor of the old object is already a known duplicate, the object is
					// deleted without another error, so one duplicate subtree yields only one
					// report.
					while (currentObject != null) {
						if (_duplicateIds.contains(currentObject.getXMIID())) {
							return;
						}
						currentObject = currentObject.refImmediateComposite();
					}
					_duplicateIds.add(xmiid);
					addError(ReaderErrorType.DUPLICATE_ID, ResultStatus.createError(MessageFormat.format(
						"Duplicate artifact found - XMIID {0} UUID {1}", oldObject.getXMIID(), originalUUID)));
					return;
				}
			}
		}

		// A model root without a uuid switches off uuids for the whole outermost package.
		if (object.mdfIsModelRoot() && uuidStr == null) {
			MDFOutermostPackageImpl mdfOutermostPackage = (MDFOutermostPackageImpl) _bridge.getGenericExtend();
			mdfOutermostPackage.disableUUIDs();
		}
		if (uuidStr != null) {
			object.mdfSetUUID(uuidStr);
		}
		else {
			// An object that carries no uuid in the XMI still receives a freshly generated one.
			object.mdfSetUUID(UUIDFactory.createUUID());
		}

		if(checkedOut!=null)
		{
			// Only the exact string "true" counts as checked out; any other value sets the status
			// to false.
			boolean checkOutStatus = Boolean.TRUE.toString().equals(checkedOut);
			((VersionedElement) object).setCheckoutStatus(checkOutStatus);
		}
		if(latest!=null && !_ignoreNewestRevision)
		{
			boolean newestRevisionStatus = Boolean.TRUE.toString().equals(latest);
			((VersionedElement) object).setNewestRevisionStatus(newestRevisionStatus);
		}

		FOR_LOOP: for(Pair<MDFFeatureInfo, String> pair : sortedAttributes)
		{
			MDFFeatureInfo feature = pair.getValue1();
			String value = pair.getValue2();

			if(feature instanceof MDFRelationInfo)
			{
				MDFRelationInfo relation = (MDFRelationInfo)feature;
				if(relation.isToTargetMultiple())
				{
					// Composite multi-valued relations are skipped here, so the children are
					// expected to be attached when they are read themselves.
					if (relation.isToTargetIsComposite())
					{
						continue FOR_LOOP;
					}

					Matcher relMatcher = _gsidPattern.matcher(value == null ? "" : value);

					//Remember if this is an ordered relation so multiple objects may be added
					if(relation.isToTargetIsOrdered())
					{
						// Ordered relations are deferred until contentFinished, because their
						// targets may appear later in the document; a second entry with the same
						// key replaces the first.
						_pendingOrderedRelations.put(new Pair<String, String>(object.getXMIID(), feature.getName()), relMatcher);
						continue FOR_LOOP;
					}

					@SuppressWarnings({"rawtypes", "unchecked"})
					MDFListImpl list = (MDFListImpl) object.mdfGetValue(feature.getName());

					while(relMatcher.find())
					{
						String id = relMatcher.group(1);
						MDFObject obj = _bridge.getGenericExtend().getElementByXmiId(id);

						if(obj!=null)
						{
							boolean addToList = true;

							//An object referencing itself is only added if it is not already in the list
							if(obj==object)
								addToList = !list.contains(obj);

							if(addToList)
								list.add(obj);
						}
						//An object which is not found is ignored, unless it is unresolved due to a restriction
						else
						{
							if(AuthorityMode.ENABLED_CONTINUE_ON_RESTRICTION.equals(_authorityMode) &&
									_unresolvedIds.contains(id))
							{
								// A reference to an unresolved element discards this object
								// together with its children, and its remaining attributes and
								// markers are then skipped.
								discardElement(xmiid);
								break FOR_LOOP;
							}
						}
					}
				}
				else
				{
					String id = getXMIID(value);
					MDFObject obj = _bridge.getGenericExtend().getElementByXmiId(id);
					if(obj!=null)
						object.mdfSetValue(feature.getName(), obj);
					else
					{
						if(AuthorityMode.ENABLED_CONTINUE_ON_RESTRICTION.equals(_authorityMode) &&
								_unresolvedIds.contains(id))
						{
							discardElement(xmiid);
							break FOR_LOOP;
						}
					}
				}
			}
			else
			{
				try
				{
					_bridge.writeAttributeOnObject(feature.getName(), value, object, (MDFAttributeInfo)feature, _isConvertFromISO8601ToDate);
				}
				catch(IllegalArgumentException ex)
				{
					addError(ReaderErrorType.ILLEGAL_ARGUMENT, ResultStatus.createWarning(MessageFormat.format(
						"Illegal argument - Could not read feature {0} for object with UUID {1}", feature, object.getUUID())));
				}
			}
		}

		// Marker attributes are written after all other features are set.
		for(Pair<MDFFeatureInfo, String> pair : markerAttributes)
		{
			MDFFeatureInfo feature = pair.getValue1();
			String value = pair.getValue2();
			try
			{
				_bridge.writeAttributeOnObject(feature.getName(), value, object, (MDFAttributeInfo)feature, _isConvertFromISO8601ToDate);
			}
			catch(IllegalArgumentException ex)
			{
				addError(ReaderErrorType.ILLEGAL_ARGUMENT, ResultStatus.createWarning(MessageFormat.format(
					"Illegal argument - Could not read feature {0} for object with UUID {1}", feature, object.getUUID())));
			}
		}
	}

	/**
	 * Removes the element with the given id and all its children from the model
	 * and marks their ids as unresolved.
	 *
	 * @param id The xmi id of the element to remove.
	 */
	private void discardElement(String id) {
		// Find the MDFObject
		MDFObject elem = (MDFObject) _bridge.getModelElementByXMIID(id);
		if (elem != null) {
			// Add all children elements to the unresolved ids in order to remove wrong relations from other elements
			List<MDFObject> children =  new ArrayList<MDFObject>();
			// Children are marked as unresolved so that relations pointing to them are dropped
			// rather than reported as errors.
			MDFObjectUtil.getAllChildrenRecursive(elem, children);
			for (MDFObject child : children) {
				_unresolvedIds.add(child.getXMIID());
			}
			// Remove the element
			elem.mdfDeleteInContext();
		}
		// The id is marked unresolved even when no element with it exists.
		_unresolvedIds.add(id);
	}

	/**
	 * Getter for the current bridge
	 */
	@Override
	public IMDFModelBridge<?, ?, ?> getBridge()
	{
		return _bridge;
	}

	/**
	 * Actions which are performed when the content parsing finished
	 */
	@Override
	public void contentFinished()
	{
		//Resolve remembered ordered relations
		MDFOutermostPackageImpl outermost = (MDFOutermostPackageImpl) _bridge.getGenericExtend();
		// Uses the same authority handling as startElement, so the deferred ordered relations are
		// resolved under the same rules.
		if(AuthorityMode.DISABLED.equals(_authorityMode))
		{
			try (MDFOutermostPackageImpl.MDFAutoCloseable cl = outermost.execWithAuthorityManagementDisabled()) {
				outermost.runWithNecessaryStatesForModelLoading(new PostReadOrderRelationsCallable());
			}
		}
		else
		{
			outermost.runWithNecessaryStatesForModelLoading(new PostReadOrderRelationsCallable());
		}
	}

	final class PostReadOrderRelationsCallable implements ICallable<Void, RuntimeException> {
		private PostReadOrderRelationsCallable() {}

		@Override
		public Void call() {
			for(Map.Entry<Pair<String, String>, Matcher> entry : _pendingOrderedRelations.entrySet())
			{
				String xmiid = entry.getKey().getValue1();
				String relationName = entry.getKey().getValue2();
				Matcher matcher = entry.getValue();

				//If the main object is unresolved, than ignore all relationships
				if (_unresolvedIds.contains(xmiid))
					continue;

				// An xmi id whose object was deleted as a duplicate is not in _unresolvedIds, so
				// this lookup can return null for it.
				MDFObject obj = _bridge.getGenericExtend().getElementByXmiId(xmiid);

				@SuppressWarnings("rawtypes")
				List list = (List)obj.mdfGetValue(relationName);
				//All old values are removed
				list.clear();

				//The order which must not be changed is taken and the objects added to the order list
				while(matcher.find())
				{
					String id = matcher.group(1);
					MDFObject linkedObj = _bridge.getGenericExtend().getElementByXmiId(id);
					if(linkedObj!=null)
						list.add(linkedObj);
					else if (! _unresolvedIds.contains(id)) {
						addError(ReaderErrorType.UNKNOWN_ID, ResultStatus.createError(MessageFormat.format(
								"Could not find artifact with XMIID {0}, relation {1} from artifact with XMIID {2} not set",
								matcher.group(1), relationName, xmiid)));
					}
				}
			}
			return null;
		}
	}

	/**
	 * Returns a flag indicating whether there are invisible elements in the model
	 */
	public boolean isInvisibleElementsPresent()
	{
		return _invisibleElementsPresent;
	}
}
