/*
 * Applies the xmi.extensions section of an XMI file to the model already held by the bridge. Each
 * startElement call is handled on its own and chosen by local name: branch names keyed by uuid,
 * context uuid replacements, and checkout flags looked up by uuid or by xmi id. Attributes are
 * found by scanning qualified names. A missing required value is reported through addError as
 * CORRUPT_XML rather than thrown. No state is kept between elements, so contentFinished has
 * nothing to do.
 */
package vellavex.mdf.xmisynchronize;

import vellavex.mdf.bridge.IMDFModelBridge;
import vellavex.utilities.status.ResultStatus;

import java.text.MessageFormat;

import almeRel.VersionedElement;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * A handler class for loading extension information in form of a MDF model
 */
public class MDFXMIReaderExtensionHandler extends AbstractMDFXMIReaderHandler
{
	/** The bridge related to the model */
	private final IMDFModelBridge<?, ?, ?> _bridge;

	/**
	 * Initializes the handler
	 */
	public MDFXMIReaderExtensionHandler(IMDFModelBridge<?, ?, ?> bridge)
	{
		// The bridge is the only state, and every lookup and update goes through its generic
		// extent.
		_bridge = bridge;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes attributes) throws SAXException
	{
		if("Branch2UUID".equals(localName) || "Branch2UUID".equals(localName))
		{
			int length = attributes.getLength();
			String uuid = null;
			String branch = null;
			// When an attribute name occurs more than once, the later value overwrites the earlier
			// one; the same holds for the loops below.
			for(int i=0;i<length;i++)
			{
				if("uuid".equals(attributes.getQName(i)))
					uuid = attributes.getValue(i);
				else if("branch".equals(attributes.getQName(i)))
				{
					branch = attributes.getValue(i);
					// An empty branch is stored as null, so branch="" and a missing branch reach
					// addBranchUuid2Name the same way.
					if(branch.length()==0)
						branch = null;
				}
			}
			// Only the uuid is required; a null branch is still registered.
			if(uuid==null)
				addError(ReaderErrorType.CORRUPT_XML, ResultStatus.createError(MessageFormat.format(
					"Missing uuid in xmi.extensions: uuid = {0}, branch = {1}", uuid, branch)));
			else
			{
				_bridge.getGenericExtend().addBranchUuid2Name(uuid, branch);
			}
		}
		else if("ContextUUIDReplacements".equals(localName) || "ContextUUIDReplacements".equals(localName))
		{
			int length = attributes.getLength();
			String originaluuid = null;
			String replacementuuid = null;
			for(int i=0;i<length;i++)
			{
				if("originaluuid".equals(attributes.getQName(i)))
					originaluuid = attributes.getValue(i);
				else if("replacementuuid".equals(attributes.getQName(i)))
					replacementuuid = attributes.getValue(i);
			}
			// Both uuids are required; if either is missing, nothing is registered.
			if(replacementuuid==null || originaluuid==null)
				addError(ReaderErrorType.CORRUPT_XML, ResultStatus.createError(MessageFormat.format(
					"Missing original-uuid/replacement-uuid in xmi.extensions: uuid = {0}, branch = {1}",
					originaluuid, replacementuuid)));
			else
			{
				//The replacement is only registered if the container with the replacement uuid is already loaded
				if (_bridge.getGenericExtend().getReusedContainerByUUID(replacementuuid) != null) {
					// Without a loaded container for the replacement uuid, the pair is skipped and
					// no error is reported.
					_bridge.getGenericExtend().addContextUUIDReplacementFor(originaluuid, replacementuuid);
				}

			}
		}
		else if("UML:UUID2CheckoutStatus".equals(localName) || "UUID2CheckoutStatus".equals(localName))
		{
			int length = attributes.getLength();
			String uuid = null;
			String checkedOutStr = null;
			// The flag defaults to true, and only the exact lowercase string "false" clears it:
			// checkedOut="false" gives false, while "FALSE", "no" or a missing attribute all give
			// true.
			boolean checkedOut = true;
			for(int i=0;i<length;i++)
			{
				if("uuid".equals(attributes.getQName(i)))
					uuid = attributes.getValue(i);
				else if("checkedOut".equals(attributes.getQName(i)))
				{
					checkedOutStr = attributes.getValue(i);
					checkedOut = !Boolean.FALSE.toString().equals(checkedOutStr);
				}
			}
			if(uuid==null)
				addError(ReaderErrorType.CORRUPT_XML, ResultStatus.createError(MessageFormat.format(
					"Missing uuid/checkOutFlag in xmi.extensions: uuid = <null>, checkedout = {0}", checkedOutStr)));
			else
			{
				// An unknown uuid is ignored silently, unlike the xmi id case below, which reports
				// it.
				MDFObject obj = _bridge.getGenericExtend().getElementByUUID(uuid);
				if(obj!=null)
					((VersionedElement) obj).setCheckoutStatus(checkedOut);
			}
		}
		else if("XMIID2CheckoutStatus".equals(localName) || "XMIID2CheckoutStatus".equals(localName))
		{
			int length = attributes.getLength();
			String xmiid = null;
			String checkedOutStr = null;
			boolean checkedOut = true;
			for(int i=0;i<length;i++)
			{
				// The xmi id goes through getXMIID, the same conversion the content handler
				// applies to xmi.id attributes.
				if("xmiid".equals(attributes.getQName(i)))
					xmiid = getXMIID(attributes.getValue(i));
				else if("checkedOut".equals(attributes.getQName(i)))
				{
					checkedOutStr = attributes.getValue(i);
					checkedOut = !Boolean.FALSE.toString().equals(checkedOutStr);
				}
			}
			if(xmiid==null)
				addError(ReaderErrorType.CORRUPT_XML, ResultStatus.createError(MessageFormat.format(
					"Missing xmiid/checkOutFlag in xmi.extensions: xmiid = <null>, checkedout = {0}", checkedOutStr)));
			else
			{
				// Here a missing object counts as corrupt input and is reported with the raw
				// checkedOut text.
				MDFObject obj = _bridge.getGenericExtend().getElementByXmiId(xmiid);
				if(obj!=null)
					((VersionedElement) obj).setCheckoutStatus(checkedOut);
				else
					addError(ReaderErrorType.CORRUPT_XML, ResultStatus.createError(MessageFormat.format(
						"Could not find artifact for XMIID {0} to set flag, checkedout = {1}", xmiid, checkedOutStr)));
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void contentFinished()
	{
	}

	/**
	 * Getter for the current bridge
	 */
	@Override
	public IMDFModelBridge<?, ?, ?> getBridge()
	{
		return _bridge;
	}
}
