/*
 * Groups one set of MDFOutermostPackageThreadLocalState objects and hands them out; the class
 * itself never reads or changes any state's value. Most states are created with the object, each
 * with a fixed boolean, and every getter returns the same object on each call. Two are created
 * only when their getter first runs, taking their boolean from the
 * MDFOutermostPackageThreadGlobalStateInitValueOverrides passed to the constructor. The override
 * value in force at that first call is the one used, and later changes to the overrides do not
 * reach a state already built here.
 */
package ru.jallezo.mdf.impl;

import ru.jallezo.mdf.impl.outermost.state.MDFOutermostPackageThreadLocalState;

final class MDFOutermostPackageThreadLocalStates
{
	/**
	 * Read only by the two lazy getters at the bottom; it is kept by reference, so setter calls on
	 * that object made before a lazy getter's first call are seen.
	 */
	private final MDFOutermostPackageThreadGlobalStateInitValueOverrides _globalStateInitializer;

	/**
	 * Of the eager states below, six are built with true (feature change callbacks, root delete
	 * detection, delayed checkout, dynamic load, reloading of empty rich texts and merge of rich
	 * text databases); all the rest get false.
	 */
	private final MDFOutermostPackageThreadLocalState _disableDefaultAttributeMarkerSetting = new MDFOutermostPackageThreadLocalState(false);
	private final MDFOutermostPackageThreadLocalState _executeFeatureChangeCallbacks = new MDFOutermostPackageThreadLocalState(true);
	private final MDFOutermostPackageThreadLocalState _markFeatureCallbackEventsReadOnly = new MDFOutermostPackageThreadLocalState(false);
	private final MDFOutermostPackageThreadLocalState _executeWithReadOnlyModelChangeEvents = new MDFOutermostPackageThreadLocalState(false);
	private final MDFOutermostPackageThreadLocalState _detectRootDeletes = new MDFOutermostPackageThreadLocalState(true);
	private final MDFOutermostPackageThreadLocalState _disabledInvisibleChildrenException = new MDFOutermostPackageThreadLocalState(false);
	private final MDFOutermostPackageThreadLocalState _delayedCheckout = new MDFOutermostPackageThreadLocalState(true);
	private final MDFOutermostPackageThreadLocalState _dynamicLoadEnabledThreadLocal = new MDFOutermostPackageThreadLocalState(true);
	private final MDFOutermostPackageThreadLocalState _isReloadingOfEmptyRichTextsEnabled = new MDFOutermostPackageThreadLocalState(true);
	private final MDFOutermostPackageThreadLocalState _isMergeOfRichTextDataBasesEnabled = new MDFOutermostPackageThreadLocalState(true);
	private final MDFOutermostPackageThreadLocalState _isMerging = new MDFOutermostPackageThreadLocalState(false);
	private final MDFOutermostPackageThreadLocalState _isDisabledVetoCheck = new MDFOutermostPackageThreadLocalState(false);
	private final MDFOutermostPackageThreadLocalState _isRestoring = new MDFOutermostPackageThreadLocalState(false);
	private final MDFOutermostPackageThreadLocalState _isUnloading = new MDFOutermostPackageThreadLocalState(false);
	private final MDFOutermostPackageThreadLocalState _isLegendFilterDisabled = new MDFOutermostPackageThreadLocalState(false);
	private final MDFOutermostPackageThreadLocalState _readOnly = new MDFOutermostPackageThreadLocalState(false);
	private final MDFOutermostPackageThreadLocalState _visibleObjectsFilterActive = new MDFOutermostPackageThreadLocalState(false);
	private final MDFOutermostPackageThreadLocalState _fileAnalysisDisabled = new MDFOutermostPackageThreadLocalState(false);
	private final MDFOutermostPackageThreadLocalState _modelSyncOfMangedFilesDisabled = new MDFOutermostPackageThreadLocalState(false);
	private final MDFOutermostPackageThreadLocalState _flushingRichTextsDisabled = new MDFOutermostPackageThreadLocalState(false);
	private final MDFOutermostPackageThreadLocalState _richTextsCleanupDisabled = new MDFOutermostPackageThreadLocalState(false);
	private final MDFOutermostPackageThreadLocalState _structuredSyncCheckOnModelInit = new MDFOutermostPackageThreadLocalState(false);
	private final MDFOutermostPackageThreadLocalState _supressPrintingInInfoView = new MDFOutermostPackageThreadLocalState(false);
	private final MDFOutermostPackageThreadLocalState _isAllowedReadOnlyChange = new MDFOutermostPackageThreadLocalState(false);
	private final MDFOutermostPackageThreadLocalState _isDefaultValueServicesDisabled = new MDFOutermostPackageThreadLocalState(false);
	private final MDFOutermostPackageThreadLocalState _isIgnoreBranchNameTemplate = new MDFOutermostPackageThreadLocalState(false);
	private final MDFOutermostPackageThreadLocalState _isLocalFileRenamingDisabled = new MDFOutermostPackageThreadLocalState(false);
	private final MDFOutermostPackageThreadLocalState _disabledHierarchyCheck = new MDFOutermostPackageThreadLocalState(false);
	private final MDFOutermostPackageThreadLocalState _isDisabledExceptionForReuseRelativeRevisionNotAllowed = new MDFOutermostPackageThreadLocalState(false);
	private final MDFOutermostPackageThreadLocalState _disableChangedMarkerSetting = new MDFOutermostPackageThreadLocalState(false);
	private final MDFOutermostPackageThreadLocalState _disableChangedMarkerSettingOriginReuseUnitChangedMarker = new MDFOutermostPackageThreadLocalState(false);
	private final MDFOutermostPackageThreadLocalState _disableSubModelForeignMarkerSetting = new MDFOutermostPackageThreadLocalState(false);
	private final MDFOutermostPackageThreadLocalState _enableMissingStateCandidateCoverage = new MDFOutermostPackageThreadLocalState(false);
	private final MDFOutermostPackageThreadLocalState _disableReuseCheckAfterCloneToTempOutermost = new MDFOutermostPackageThreadLocalState(false);
	private final MDFOutermostPackageThreadLocalState _forceDynamicLoad = new MDFOutermostPackageThreadLocalState(false);
	private final MDFOutermostPackageThreadLocalState _forceProxyResolving = new MDFOutermostPackageThreadLocalState(false);
	private final MDFOutermostPackageThreadLocalState _collectLostExternalRelationsInContainerSync = new MDFOutermostPackageThreadLocalState(false);
	private final MDFOutermostPackageThreadLocalState _automaticallyPropagateCheckinFromParent = new MDFOutermostPackageThreadLocalState(false);
	private final MDFOutermostPackageThreadLocalState _fixingRevisionBranch4NonVersionObjects = new MDFOutermostPackageThreadLocalState(false);
	private final MDFOutermostPackageThreadLocalState _prohibitedModelChange = new MDFOutermostPackageThreadLocalState(false);
	/**
	 * Passes Boolean.FALSE where the others pass a literal; the value it carries is the same
	 * false.
	 */
	private final MDFOutermostPackageThreadLocalState _movingOfFileOnUuidChangeDisabled = new MDFOutermostPackageThreadLocalState(Boolean.FALSE);

	// lazy
	private MDFOutermostPackageThreadLocalState _disabledVolatileRelationHandling;
	/**
	 * Null until getIsReloadingOfRichTextsEnabled first runs, like the field above; reading either
	 * field directly can give null, so the getters are the way to reach them.
	 */
	private MDFOutermostPackageThreadLocalState _isReloadingOfRichTextsEnabled;

	/**
	 * The overrides object is not copied; a null argument is accepted here and would only fail
	 * later, when a lazy getter first dereferences it.
	 */
	MDFOutermostPackageThreadLocalStates(MDFOutermostPackageThreadGlobalStateInitValueOverrides globalStateInitializer)
	{
		_globalStateInitializer = globalStateInitializer;
	}

	/**
	 * Like every eager getter here, returns the one object made at construction, so state changed
	 * through it stays changed for this instance.
	 */
	MDFOutermostPackageThreadLocalState getDisableDefaultAttributeMarkerSetting()
	{
		return _disableDefaultAttributeMarkerSetting;
	}

	MDFOutermostPackageThreadLocalState getExecuteFeatureChangeCallbacks()
	{
		return _executeFeatureChangeCallbacks;
	}

	MDFOutermostPackageThreadLocalState getMarkFeatureCallbackEventsReadOnly()
	{
		return _markFeatureCallbackEventsReadOnly;
	}

	MDFOutermostPackageThreadLocalState getExecuteWithReadOnlyModelChangeEvents()
	{
		return _executeWithReadOnlyModelChangeEvents;
	}

	MDFOutermostPackageThreadLocalState getDetectRootDeletes()
	{
		return _detectRootDeletes;
	}

	MDFOutermostPackageThreadLocalState getDisabledInvisibleChildrenException()
	{
		return _disabledInvisibleChildrenException;
	}

	MDFOutermostPackageThreadLocalState getDelayedCheckout()
	{
		return _delayedCheckout;
	}

	MDFOutermostPackageThreadLocalState getDynamicLoadEnabledThreadLocal()
	{
		return _dynamicLoadEnabledThreadLocal;
	}

	MDFOutermostPackageThreadLocalState getIsReloadingOfEmptyRichTextsEnabled()
	{
		return _isReloadingOfEmptyRichTextsEnabled;
	}

	MDFOutermostPackageThreadLocalState getIsMergeOfRichTextDataBasesEnabled()
	{
		return _isMergeOfRichTextDataBasesEnabled;
	}

	MDFOutermostPackageThreadLocalState getIsMerging()
	{
		return _isMerging;
	}

	MDFOutermostPackageThreadLocalState getIsDisabledVetoCheck()
	{
		return _isDisabledVetoCheck;
	}

	MDFOutermostPackageThreadLocalState getIsRestoring()
	{
		return _isRestoring;
	}

	MDFOutermostPackageThreadLocalState getIsUnloading()
	{
		return _isUnloading;
	}

	MDFOutermostPackageThreadLocalState getIsLegendFilterDisabled()
	{
		return _isLegendFilterDisabled;
	}

	MDFOutermostPackageThreadLocalState getReadOnly()
	{
		return _readOnly;
	}

	MDFOutermostPackageThreadLocalState getVisibleObjectsFilterActive()
	{
		return _visibleObjectsFilterActive;
	}

	MDFOutermostPackageThreadLocalState getFileAnalysisDisabled()
	{
		return _fileAnalysisDisabled;
	}

	MDFOutermostPackageThreadLocalState getModelSyncOfMangedFilesDisabled()
	{
		return _modelSyncOfMangedFilesDisabled;
	}

	MDFOutermostPackageThreadLocalState getFlushingRichTextsDisabled()
	{
		return _flushingRichTextsDisabled;
	}

	MDFOutermostPackageThreadLocalState getRichTextsCleanupDisabled()
	{
		return _richTextsCleanupDisabled;
	}

	MDFOutermostPackageThreadLocalState getStructuredSyncCheckOnModelInit()
	{
		return _structuredSyncCheckOnModelInit;
	}

	MDFOutermostPackageThreadLocalState getSupressPrintingInInfoView()
	{
		return _supressPrintingInInfoView;
	}

	MDFOutermostPackageThreadLocalState getIsAllowedReadOnlyChange()
	{
		return _isAllowedReadOnlyChange;
	}

	MDFOutermostPackageThreadLocalState getIsDefaultValueServicesDisabled()
	{
		return _isDefaultValueServicesDisabled;
	}

	MDFOutermostPackageThreadLocalState getIsIgnoreBranchNameTemplate()
	{
		return _isIgnoreBranchNameTemplate;
	}

	MDFOutermostPackageThreadLocalState getIsLocalFileRenamingDisabled()
	{
		return _isLocalFileRenamingDisabled;
	}

	MDFOutermostPackageThreadLocalState getDisabledHierarchyCheck()
	{
		return _disabledHierarchyCheck;
	}

	MDFOutermostPackageThreadLocalState getIsDisabledExceptionForReuseRelativeRevisionNotAllowed()
	{
		return _isDisabledExceptionForReuseRelativeRevisionNotAllowed;
	}

	MDFOutermostPackageThreadLocalState getDisableChangedMarkerSetting()
	{
		return _disableChangedMarkerSetting;
	}

	MDFOutermostPackageThreadLocalState getDisableChangedMarkerSettingOriginReuseUnitChangedMarker()
	{
		return _disableChangedMarkerSettingOriginReuseUnitChangedMarker;
	}

	MDFOutermostPackageThreadLocalState getDisableSubModelForeignMarkerSetting()
	{
		return _disableSubModelForeignMarkerSetting;
	}

	MDFOutermostPackageThreadLocalState getEnableMissingStateCandidateCoverage()
	{
		return _enableMissingStateCandidateCoverage;
	}

	MDFOutermostPackageThreadLocalState getDisableReuseCheckAfterCloneToTempOutermost()
	{
		return _disableReuseCheckAfterCloneToTempOutermost;
	}

	MDFOutermostPackageThreadLocalState getForceDynamicLoad()
	{
		return _forceDynamicLoad;
	}

	MDFOutermostPackageThreadLocalState getForceProxyResolving()
	{
		return _forceProxyResolving;
	}

	MDFOutermostPackageThreadLocalState getCollectLostExternalRelationsInContainerSync()
	{
		return _collectLostExternalRelationsInContainerSync;
	}

	/**
	 * Public, unlike the getters above; the class is package-private and final, so code outside
	 * ru.jallezo.mdf.impl cannot name this type and the wider modifier adds no reach for ordinary
	 * calls.
	 */
	public MDFOutermostPackageThreadLocalState getAutomaticallyPropagateCheckinFromParent()
	{
		return _automaticallyPropagateCheckinFromParent;
	}

	public MDFOutermostPackageThreadLocalState getFixingRevisionBranch4NonVersionObjects()
	{
		return _fixingRevisionBranch4NonVersionObjects;
	}

	public MDFOutermostPackageThreadLocalState getProhibitedModelChange()
	{
		return _prohibitedModelChange;
	}

	public MDFOutermostPackageThreadLocalState getMovingOfFileOnUuidChangeDisabled()
	{
		return _movingOfFileOnUuidChangeDisabled;
	}

	/**
	 * Built on the first call from the overrides' current value: if
	 * setDisabledVolatileRelationHandlingInitValue(true) ran before that call, the state gets
	 * true; if it runs afterwards, this instance keeps its earlier value; with no setter call the
	 * default false is used.
	 */
	MDFOutermostPackageThreadLocalState getDisabledVolatileRelationHandling()
	{
		// After the first call the field is non-null, so this branch and the read of the overrides
		// happen at most once per instance.
		if (_disabledVolatileRelationHandling == null)
			_disabledVolatileRelationHandling = new MDFOutermostPackageThreadLocalState(_globalStateInitializer.getDisabledVolatileRelationHandlingInitValue());
		return _disabledVolatileRelationHandling;
	}

	/**
	 * Same lazy pattern as above with the other override; with no setter call the state is built
	 * with true, the overrides' default.
	 */
	MDFOutermostPackageThreadLocalState getIsReloadingOfRichTextsEnabled()
	{
		// Once built the state is reused, so later calls ignore the overrides entirely.
		if (_isReloadingOfRichTextsEnabled == null)
			_isReloadingOfRichTextsEnabled = new MDFOutermostPackageThreadLocalState(_globalStateInitializer.getReloadingOfRichTextsEnabledInitValue());
		return _isReloadingOfRichTextsEnabled;
	}
}
