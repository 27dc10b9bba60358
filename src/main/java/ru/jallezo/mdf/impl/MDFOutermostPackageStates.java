/*
 * Holds fourteen named MDFOutermostPackageState objects and a set of MDFTag values, and pairs
 * every state with an OutermostPackageStateChanger in a map. Instances come only from build(),
 * which runs init() to fill that map, or from clone(), which clones every state and then rebuilds
 * the map so its keys are the copy's own states. Each state is built with a boolean, and init
 * passes the opposite boolean to the changer's build for that state. Getters hand out the live
 * state objects, map and tag set, so changes made through them affect this instance.
 */
package ru.jallezo.mdf.impl;

import com.elredor.generalStore.model.MDFRuntimeException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import ru.jallezo.mdf.ext.MDFTag;
import ru.jallezo.mdf.impl.outermost.state.IMDFOutermostPackageStates;
import ru.jallezo.mdf.impl.outermost.state.MDFOutermostPackageState;
import ru.jallezo.mdf.impl.outermost.state.OutermostPackageStateChanger;

public class MDFOutermostPackageStates implements Cloneable, IMDFOutermostPackageStates
{
	/**
	 * Each state's constructor boolean is the inverse of the flag init gives its changer: states
	 * built with true here go through addToStateChanger (flag false), states built with false
	 * through addToStateChangerTrue (flag true), and all fourteen declarations and init entries
	 * keep that pairing.
	 */
	private MDFOutermostPackageState _changeDocumentationEnabled = new MDFOutermostPackageState(true);
	private MDFOutermostPackageState _disableStructuredCheckException = new MDFOutermostPackageState(false);
	private MDFOutermostPackageState _isInCleanup = new MDFOutermostPackageState(false);
	private MDFOutermostPackageState _extendedMoveDisabled = new MDFOutermostPackageState(false);
	private MDFOutermostPackageState _recalculateLocalReuseSequences = new MDFOutermostPackageState(true);
	private MDFOutermostPackageState _isCheckingReuseUnitConstraints = new MDFOutermostPackageState(true);
	private MDFOutermostPackageState _disableMarkerRemovalSetting = new MDFOutermostPackageState(false);
	private MDFOutermostPackageState _isAutoOrMarkerAttributeSetting = new MDFOutermostPackageState(false);
	private MDFOutermostPackageState _isAutoOrMarkerAttributeSettingWithoutLocking = new MDFOutermostPackageState(false);
	private MDFOutermostPackageState _ignoreCheckinStatesInStorageForIllegalChanges = new MDFOutermostPackageState(false);
	private MDFOutermostPackageState _lostTypeCheckingEnabled = new MDFOutermostPackageState(true);
	private MDFOutermostPackageState _evaluateIsChangeable = new MDFOutermostPackageState(true);
	private MDFOutermostPackageState _disabledInferredIdentityHandling = new MDFOutermostPackageState(false);
	private MDFOutermostPackageState _containerTypeCheckEnabled = new MDFOutermostPackageState(true);
	/**
	 * Keyed by this instance's own state objects and filled only by init, so it stays empty until
	 * build or clone calls init.
	 */
	private Map<MDFOutermostPackageState, OutermostPackageStateChanger> _stateChanger = new HashMap<MDFOutermostPackageState, OutermostPackageStateChanger>();

	/**
	 * Starts empty; clone copies its elements into a fresh set, so each instance owns its own set
	 * while the MDFTag elements themselves are shared.
	 */
	private Set<MDFTag> _disabledAutoValueTags = new HashSet<MDFTag>();

	/**
	 * Private so that instances come from build or clone; construction alone would leave the
	 * changer map empty.
	 */
	private MDFOutermostPackageStates()
	{
	}

	/**
	 * Reads the state fields at call time, so it must run after they hold their final objects; a
	 * second call replaces the entries for keys the map already holds.
	 */
	private void init()
	{
		addToStateChanger(_changeDocumentationEnabled);
		addToStateChangerTrue(_disableStructuredCheckException);
		addToStateChangerTrue(_isInCleanup);
		addToStateChangerTrue(_extendedMoveDisabled);
		addToStateChanger(_recalculateLocalReuseSequences);
		addToStateChanger(_isCheckingReuseUnitConstraints);
		addToStateChangerTrue(_disableMarkerRemovalSetting);
		addToStateChangerTrue(_isAutoOrMarkerAttributeSetting);
		addToStateChangerTrue(_isAutoOrMarkerAttributeSettingWithoutLocking);
		addToStateChangerTrue(_ignoreCheckinStatesInStorageForIllegalChanges);
		addToStateChanger(_lostTypeCheckingEnabled);
		addToStateChanger(_evaluateIsChangeable);
		addToStateChangerTrue(_disabledInferredIdentityHandling);
		addToStateChanger(_containerTypeCheckEnabled);
	}

	/**
	 * Builds the changer with flag false; used for the states constructed with true.
	 */
	private void addToStateChanger(MDFOutermostPackageState state)
	{
		_stateChanger.put(state, OutermostPackageStateChanger.build(state, false));
	}

	/**
	 * Builds the changer with flag true; used for the states constructed with false.
	 */
	private void addToStateChangerTrue(MDFOutermostPackageState state)
	{
		_stateChanger.put(state, OutermostPackageStateChanger.build(state, true));
	}

	@Override
	public MDFOutermostPackageStates clone()
	{
		try
		{
			// Object.clone is shallow: at this point the copy shares every state, the changer map
			// and the tag set with this instance, and the lines below replace them.
			MDFOutermostPackageStates states = (MDFOutermostPackageStates) super.clone();
			// A fresh map is needed because init below puts into it; with the shared map, the
			// copy's puts would add entries to this instance's map too.
			states._stateChanger = new HashMap<MDFOutermostPackageState, OutermostPackageStateChanger>();
			// Each state is swapped for the result of its own clone(), taken through the getter,
			// so the copy's states are separate objects from this instance's.
			states._changeDocumentationEnabled = getChangeDocumentationEnabled().clone();
			states._disableStructuredCheckException = getDisableStructuredCheckException().clone();
			states._isInCleanup = getIsInCleanup().clone();
			states._extendedMoveDisabled = getExtendedMoveDisabled().clone();
			states._recalculateLocalReuseSequences = getRecalculateLocalReuseSequences().clone();
			states._isCheckingReuseUnitConstraints = getIsCheckingReuseUnitConstraints().clone();
			states._disableMarkerRemovalSetting = getDisableMarkerRemovalSetting().clone();
			states._isAutoOrMarkerAttributeSetting = getIsAutoOrMarkerAttributeSetting().clone();
			states._isAutoOrMarkerAttributeSettingWithoutLocking = getIsLockfreeAutoOrMarkerAttributeSetting().clone();
			states._ignoreCheckinStatesInStorageForIllegalChanges = getIgnoreCheckinStatesInStorageForIllegalChanges().clone();
			states._lostTypeCheckingEnabled = getLostTypeCheckingEnabled().clone();
			states._evaluateIsChangeable = getEvaluateIsChangeable().clone();
			states._disabledInferredIdentityHandling = getDisabledInferredIdentityHandling().clone();
			states._containerTypeCheckEnabled = getContainerTypeCheckEnabled().clone();
			// Runs only after all fourteen fields are replaced, so the map is keyed by the copy's
			// states; run any earlier, its keys would be this instance's states.
			states.init();
			states._disabledAutoValueTags = new HashSet<MDFTag>();
			states._disabledAutoValueTags.addAll(_disabledAutoValueTags);
			return states;
		}
		catch (CloneNotSupportedException e)
		{
			// Not reached in practice: the class implements Cloneable and extends Object, so
			// super.clone does not throw this; it is caught only because the checked exception
			// must be handled.
			throw new MDFRuntimeException("Could not clone outermost package states", e);
		}
	}

	@Override
	public MDFOutermostPackageState getChangeDocumentationEnabled()
	{
		return _changeDocumentationEnabled;
	}

	@Override
	public MDFOutermostPackageState getContainerTypeCheckEnabled()
	{
		return _containerTypeCheckEnabled;
	}

	/**
	 * A plain HashMap lookup, so matching follows the state type's equals and hashCode; a state
	 * with no entry gives null rather than an exception.
	 */
	public OutermostPackageStateChanger getStateDisablerForState(MDFOutermostPackageState state)
	{
		return _stateChanger.get(state);
	}

	/**
	 * The only factory for a fresh instance: constructs with the field defaults, then fills the
	 * changer map.
	 */
	public static MDFOutermostPackageStates build()
	{
		MDFOutermostPackageStates states = new MDFOutermostPackageStates();
		states.init();
		return states;
	}

	@Override
	public MDFOutermostPackageState getDisableStructuredCheckException()
	{
		return _disableStructuredCheckException;
	}

	@Override
	public MDFOutermostPackageState getIsInCleanup()
	{
		return _isInCleanup;
	}

	@Override
	public MDFOutermostPackageState getExtendedMoveDisabled()
	{
		return _extendedMoveDisabled;
	}

	@Override
	public MDFOutermostPackageState getRecalculateLocalReuseSequences()
	{
		return _recalculateLocalReuseSequences;
	}

	@Override
	public MDFOutermostPackageState getIsCheckingReuseUnitConstraints()
	{
		return _isCheckingReuseUnitConstraints;
	}

	@Override
	public MDFOutermostPackageState getDisableMarkerRemovalSetting()
	{
		return _disableMarkerRemovalSetting;
	}

	@Override
	public MDFOutermostPackageState getIsAutoOrMarkerAttributeSetting()
	{
		return _isAutoOrMarkerAttributeSetting;
	}

	@Override
	public MDFOutermostPackageState getIsLockfreeAutoOrMarkerAttributeSetting()
	{
		return _isAutoOrMarkerAttributeSettingWithoutLocking;
	}

	@Override
	public MDFOutermostPackageState getIgnoreCheckinStatesInStorageForIllegalChanges()
	{
		return _ignoreCheckinStatesInStorageForIllegalChanges;
	}

	@Override
	public MDFOutermostPackageState getLostTypeCheckingEnabled()
	{
		return _lostTypeCheckingEnabled;
	}

	@Override
	public MDFOutermostPackageState getEvaluateIsChangeable()
	{
		return _evaluateIsChangeable;
	}

	@Override
	public MDFOutermostPackageState getDisabledInferredIdentityHandling()
	{
		return _disabledInferredIdentityHandling;
	}

	/**
	 * Returns the live map, not a copy; puts or removes by a caller change what
	 * getStateDisablerForState returns.
	 */
	public Map<MDFOutermostPackageState, OutermostPackageStateChanger> getStateChanger()
	{
		return _stateChanger;
	}

	/**
	 * Returns the live set; callers add or remove tags on this instance directly, and a later
	 * clone copies whatever the set holds at that time.
	 */
	public Set<MDFTag> getDisabledAutoValueTags()
	{
		return _disabledAutoValueTags;
	}
}
