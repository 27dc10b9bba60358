/*
 * Gives static access to a bridged rich-text style restriction service, bound once through a
 * shared instance created when the class loads, so callers can strip restricted styles from a DOM
 * document.
 */
package com.elredor.generalStore.utilities;

import org.w3c.dom.Document;

import ru.jallezo.mdf.ext.IMDFRichtextStyleRestrictionApplicator;

import vi.osgibridging.nodsl.base.IServiceBridgingReference;
import vi.osgibridging.nodsl.base.annotations.BridgingReference;
import vi.osgibridging.nodsl.base.facade.ServiceBridging;

public class RichTextHandlingServiceAccess
	{
	public RichTextHandlingServiceAccess()
	{
		ServiceBridging.bind(this, RichTextHandlingServiceAccess.class);
	}
	
	private static final RichTextHandlingServiceAccess INSTANCE = new RichTextHandlingServiceAccess();
	
	@BridgingReference
	private IServiceBridgingReference<IMDFRichtextStyleRestrictionApplicator> _restrictedStyleRemover;
	
	public static boolean removeRestrictedStylings(Document doc)
	{
		// The bridged reference may yield no service; then the document is left untouched and
		// false is returned.
		IMDFRichtextStyleRestrictionApplicator styleRestrictionApplicator = INSTANCE._restrictedStyleRemover.get();
		if(styleRestrictionApplicator == null)
			{
			return false;
			}
		return styleRestrictionApplicator.removeRestrictedStyles(doc);
	}
	}
