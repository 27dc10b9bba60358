/*
 * Reads the XMI header. When no bridge was passed in, the name and version of XMI.metamodel select
 * a metamodel and a bridge is created for it; once one is set, later metamodel elements are
 * ignored. The XMI.notice text goes to HeaderUtilities.checkNotice, and getBridge returns
 * whichever bridge is held, possibly null.
 */
package vellavex.mdf.xmisynchronize;

import vellavex.mdf.MDFActivator;
import vellavex.mdf.bridge.IMDFModelBridge;
import vellavex.mdf.util.HeaderUtilities;
import vellavex.mmregistry.MetamodelIdentifier;
import vellavex.modelbridge.BridgeFactoryHelper;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class MDFXMIReaderHeaderHandler extends AbstractMDFXMIReaderHandler
{
	private IMDFModelBridge<?, ?, ?> bridge;

	private boolean expectingNotice = false;

	public MDFXMIReaderHeaderHandler(IMDFModelBridge<?, ?, ?> bridge)
	{
		this.bridge = bridge;
	}

	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes attributes)
		throws SAXException
	{
		if(bridge==null && "XMI.metamodel".equals(localName))
		{
			String version = attributes.getValue("xmi.version");
			String name = attributes.getValue("xmi.name");

			MetamodelIdentifier identifier = new MetamodelIdentifier(name, version);

			// The factory may return null; then no root is removed and getBridge keeps returning
			// null.
			bridge = (IMDFModelBridge<?, ?, ?>) BridgeFactoryHelper.createBridge(MDFActivator.getDefault().getBundle().getBundleContext(), identifier, true);

			//The first root of the newly created extent is removed again
			if(bridge!=null)
				bridge.getGenericExtend().getRoots().iterator().next().mdfDeleteInContext();

		}
		else if("XMI.notice".equals(localName))
		{
			this.expectingNotice = true;
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException
	{
		// The flag is cleared on the first characters call, so if the parser splits the notice
		// text across calls, only its first part is checked.
		if (this.expectingNotice) {
			this.expectingNotice = false;
			String notice = new String(ch, start, length);
			HeaderUtilities.checkNotice(notice);
		}
	}

	@Override
	public IMDFModelBridge<?, ?, ?> getBridge()
	{
		return bridge;
	}

	@Override
	public void contentFinished() {}
}
