package ru.jallezo.mdf.impl;

import vellavex.core.mm.container.MContainer;
import vellavex.core.mm.container.MContainerInstance;
import vellavex.uuid.ComposedUUID;
import vellavex.uuid.ComposedUUIDParser;

import ru.jallezo.mdf.ext.MDFObject;

import vi.mdf.nodsl.modeling.util.uuid.ComposedUUIDParserMDF;

/**
 * the morphing rules for UUID evaluation.
 */
public class MDFMorphingUUIDUtility
{
	/**
	 * get the parent UUID for the given element and its parent, also 
	 * considering eventually existing old UUIDs that are morphed to the new UUID.  
	 */
	protected static String getParentUUIDForMorph( MDFObject element, MDFObject parent, MContainer<?> oldContainer )
	{
		final MDFOutermostPackageImpl outermost = ((MDFOutermostPackageImpl)parent.mdfGetOutermostPackage());
		// Start from the old container's root when known, otherwise the parent's own UUID.
		String parentUUID = findParentUUIDFromOld(element, parent, oldContainer, outermost);
		// also check for parent uuid whether it must be morphed:
	    String originalParentUUID = outermost.getMorphedUUIDsForNewVersionObjects().get(parentUUID);
	    // The morph map goes from a new-version UUID to the original UUID; no entry means nothing
	    // to morph.
	    if( originalParentUUID == null ) 
	    {
	    	return parentUUID;
	    }
	    
    	parentUUID = originalParentUUID;
	    // A morphed root parent needs no further lookup.
	    if( ComposedUUIDParser.extractIsRoot(originalParentUUID) ) 
	    {
	    	return parentUUID;
	    }
	    
	    // now we have 4 cases:
	    // - new uuid of parent is root
	    // - old uuid of parent is root and not morphed -> target is included in MC (or new object that has not been in the repository -> root in both UUIDs)
	    // - old uuid of parent is not root and not morphed -> target is not included in MC (might be not changed, nevertheless new uuid of old parent does not exist yet)
	    // - old uuid of parent is morphed --> take these two cases together -> perform this code:
	    // test Problemfall: 
	    // - old parent is a container -> we don't have any chance to detect this problem 
	    //   assumption: if morph dictionary does not contain parent uuid, no problem; could not imagine any relevant
	    //               problem
	    final MDFObject refImmediateComposite = parent.refImmediateComposite();
	    // For a morphed non-root parent, use its own composite's UUID, morphed again when an entry
	    // exists; with no composite the original UUID is returned.
	    if( refImmediateComposite != null ) 
	    {
	    	parentUUID = refImmediateComposite.getUUID();
	    	final String morphedParentUUID = outermost.getMorphedUUIDsForNewVersionObjects().get(parentUUID);
	    	if( morphedParentUUID == null ) 
	    	{
	    		return parentUUID;
	    	}
	    	return morphedParentUUID;
	    }
	    return parentUUID;
	}


	private static String findParentUUIDFromOld( MDFObject element, MDFObject parent, MContainer<?> oldContainer,
			final MDFOutermostPackageImpl outermost )
	{
		String parentUUID = parent.getUUID();
		
		// Without an old container the parent's current UUID is kept.
		if ( oldContainer != null )
		{
			if ( oldContainer.mdfGetRoot() != null && ((MDFObject) oldContainer.mdfGetRoot()).getUUID() != null )
			{
				parentUUID = ((MDFObject) oldContainer.mdfGetRoot()).getUUID();
			}
			else if ( oldContainer.mdfGetContainerType() != null && oldContainer.mdfGetContainerType().getUUID() != null  )
			{
				// create fake root UUID
				ComposedUUID rootUUID = ComposedUUIDParser.parseComposedUUID(oldContainer.mdfGetContainerType().getUUID());
				// take the context UUID from the element
				rootUUID.setContextUUID(ComposedUUIDParser.extractContextUUID(element.mdfGetUUID()));
				// The root UUID is taken from the container type with the element's context UUID
				// put in.
				parentUUID = rootUUID.toString();
			}
			else
			{
				// Last resort: a reused container found by the element's context; if none or it
				// has no root UUID, the parent's UUID stands.
				MContainerInstance<?> container = outermost.getReusedContainerByUUID(ComposedUUIDParserMDF.extractContextUUID(element));
				if ( container != null )
				{
					if ( container.mdfGetRoot() != null && ((MDFObject) container.mdfGetRoot()).getUUID() != null )
					{
						parentUUID = ((MDFObject) container.mdfGetRoot()).getUUID();
					}
				}
			}
		}
		return parentUUID;
	}
}
