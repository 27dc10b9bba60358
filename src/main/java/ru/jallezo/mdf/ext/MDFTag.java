package ru.jallezo.mdf.ext;

/**
 * The tags of the MDF profile that a metamodel puts on its classes, attributes and association
 * ends (as MOF Tags). Each constant knows the tag id under which it stands in the metamodel: the
 * constant's name in lower camel case, e.g. TYPE_OF is "typeOf".
 */
public enum MDFTag
{
	/**
	 * Each id must match the metamodel's tag id exactly, because valueOfTagId compares ids
	 * case-sensitively. A new constant follows the lower camel case rule of its name.
	 */
	AUTO_VALUE_CHECKOUT("autoValueCheckout"),
	AUTO_VALUE_CREATION("autoValueCreation"),
	AUTO_VALUE_ID("autoValueId"),
	AUTO_VALUE_LAST_MODIFICATION("autoValueLastModification"),
	CHILDREN_ALWAYS_MOVEABLE("childrenAlwaysMoveable"),
	CONTEXT_FREEZING_POINT("contextFreezingPoint"),
	CONTEXT_SENSITIVE("contextSensitive"),
	DENY_RELATION_COPY_CONTEXT("denyRelationCopyContext"),
	EVALUATE_TYPE_AUTHORITY("evaluateTypeAuthority"),
	FORCE_META_CLASS_SORTED("forceMetaClassSorted"),
	INTERNAL("internal"),
	IS_LEGEND_ROOT("isLegendRoot"),
	IS_NAME_ATTRIBUTE("isNameAttribute"),
	IS_READ_ONLY("isReadOnly"),
	LAZY_FEATURE("lazyFeature"),
	LINKED_WITH("linkedWith"),
	/** On a class: its objects are languages (MDFLocale); the value names the attribute that holds the language tag. */
	LOCALIZATION_LANGUAGE("localizationLanguage"),
	/** On a String or rich text attribute: its value may be localized (MDFAttributeInfo.LOCALIZATION_POSSIBLE). */
	LOCALIZATION_POSSIBLE("localizationPossible"),
	MARKER_ATTRIBUTE("markerAttribute"),
	MODEL_ROOT("modelRoot"),
	NO_REUSE_IN_CONTEXT_OF_ASSET("noReuseInContextOfAsset"),
	PROHIBIT_FILES("prohibitFiles"),
	PROPAGATE_CHANGE_TO_PARENT("propagateChangeToParent"),
	REQUIRES_CHECKIN("requiresCheckin"),
	REQUIRES_SHARED_LOCK("requiresSharedLock"),
	RU_AGGREGATION_CONTAINER("ruAggregationContainer"),
	RU_BOUNDARY_AGGREGATION("ruBoundaryAggregation"),
	RU_BOUNDARY_INTEGRATION("ruBoundaryIntegration"),
	RU_BOUNDARY_INTEGRATION_OWNER("ruBoundaryIntegrationOwner"),
	RU_BOUNDARY_TO_INTEGRATE("ruBoundaryToIntegrate"),
	RU_CONTAINED_REUSE_UNITS("ruContainedReuseUnits"),
	RU_CORE_AGGREGATION("ruCoreAggregation"),
	RU_CORE_INTEGRATION("ruCoreIntegration"),
	RU_CORE_INTEGRATION_OWNER("ruCoreIntegrationOwner"),
	RU_CORE_TO_INTEGRATE("ruCoreToIntegrate"),
	RU_ORIGIN_REUSE_UNIT("ruOriginReuseUnit"),
	RU_TO_CONNECT("ruToConnect"),
	RU_TO_INTEGRATE("ruToIntegrate"),
	RU_TRACE_TO_ORIGIN_REUSE_UNIT("ruTraceToOriginReuseUnit"),
	SET_ATTRIBUTE_RETURN_VALUE("setAttributeReturnValue"),
	STOP_PROPAGATE_MARKER_TO_PARENT("stopPropagateMarkerToParent"),
	STRUCTURED_SYNC("structuredSync"),
	SYNC_CONTEXT_ONLY("syncContextOnly"),
	TYPE_OF("typeOf"),
	USE_RIGHT_OF_OPPOSITE_ROLE("useRightOfOppositeRole");

	/**
	 * This is the id that valueOfTagId compares against.
	 */
	private final String _tagName;

	private MDFTag(final String tagName)
	{
		_tagName = tagName;
	}

	/**
	 * @return the tag id of this tag in the metamodel
	 */
	public String getTagName()
	{
		return _tagName;
	}

	/**
	 * @return the tag with the given tag id, or <code>null</code> if the id is no MDF tag
	 */
	public static MDFTag valueOfTagId(final String tagId)
	{
		// This is a linear search over all constants on every call. Matching is exact and
		// case-sensitive, so "TypeOf" gives null. A null id also gives null, since equals(null) is
		// false.
		for (MDFTag tag : values())
		{
			if (tag._tagName.equals(tagId))
			{
				return tag;
			}
		}
		return null;
	}
}
