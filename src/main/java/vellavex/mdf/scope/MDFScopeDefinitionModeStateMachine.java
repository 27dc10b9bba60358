/*
 * Switches a model's scope definition mode between inactive and active, turning the authority
 * provider's whitelist check mode on or off and keeping the state in an atomic reference. With
 * dynamic loading on, activation registers an OSGi scope filter with the access filter provider
 * and deactivation deregisters it. Deactivation also invalidates the rights caches of all roots.
 * From construction until dispose the instance listens to authorization change events.
 */
package vellavex.mdf.scope;

import vellavex.log.Log;
import vellavex.utilities.service.MandatoryOSGiServiceUse;
import vellavex.utilities.tests.TestRunInfo;

import com.elredor.generalStore.model.authority.IAuthorityProvider;

import java.util.concurrent.atomic.AtomicReference;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

import vi.auth.api.events.AuthorizationChangeEventEnum;
import vi.auth.api.events.IAuthorizationChangeEvent;
import vi.auth.api.events.IAuthorizationsChangeEventHandler;
import vi.auth.api.events.IAuthorizationsChangeListener;

public class MDFScopeDefinitionModeStateMachine implements IMDFScopeDefinitionStateMachine, IAuthorizationsChangeListener {

	private AtomicReference<ScopeAuthorityEnum> state = new AtomicReference<>(
			ScopeAuthorityEnum.SCOPE_DEFINITION_MODE_INACTIVE);
	private MDFOutermostPackage _outermostPackage = null;
	/**
	 * This is read once, when the instance is created; if it is true, activate and deactivate
	 * return at once and the state never changes.
	 */
	boolean bypassWhitelistCheck = Boolean.getBoolean("bypassWhitelistCheck");
	private IScopeFilter scopeFilter;
		

	public MDFScopeDefinitionModeStateMachine(MDFOutermostPackage mdfop) {
		_outermostPackage = mdfop;
		IAuthorityProvider provider = getOutermostPackage().getAuthorityProvider();
		if (provider instanceof IAuthorizationsChangeEventHandler) {
			((IAuthorizationsChangeEventHandler) provider).addAuthorizationsChangeListener(this);
		}
	}

	private MDFOutermostPackage getOutermostPackage() {
		return _outermostPackage;
	}

	@Override
	public void activateScopeDefinitionMode() {
		if (bypassWhitelistCheck) {
			return;
		}
		// This runs before the state check, so the filter is registered again on every activate
		// call, even when the mode is already active.
		registerScopeFilter();
		
		ScopeAuthorityEnum scopeDefinitionModeState = state.get();

		if (scopeDefinitionModeState.equals(ScopeAuthorityEnum.SCOPE_DEFINITION_MODE_ACTIVE)) {
			return; // do nothing
		}

		if (scopeDefinitionModeState.equals(ScopeAuthorityEnum.SCOPE_DEFINITION_MODE_INACTIVE)) {
			enableScopeDefinitionMode();
		}
	}

	private void enableScopeDefinitionMode() {
		boolean scopedefinitionCompliant = getOutermostPackage().getMdfScopeHandler()
				.isScopeDefinitionModeWithoutActiveScopeCheck();
		boolean isTestCaseRun = TestRunInfo.isTestCaseRun();

		boolean scopelessDefinitionModeTest = TestRunInfo.isScopelessDefinitionModeTest();
		boolean isBypassWhitelistCheck = Boolean.getBoolean("bypassWhitelistCheck");

		Log.logInfoText("Activating scope definition mode: scopedefinitioncompliant " + scopedefinitionCompliant
				+ "; is testcaserun: " + isTestCaseRun + "; is scopeless test" + scopelessDefinitionModeTest + "; is bypassing "
				+ isBypassWhitelistCheck);

		// && binds tighter than ||, so a scopeless definition mode test activates regardless of
		// the other flags. Otherwise the mode needs compliance and neither a test run nor bypass.
		// On failure the state stays inactive, so a later call retries.
		if (scopedefinitionCompliant && !isTestCaseRun && !isBypassWhitelistCheck
				|| scopelessDefinitionModeTest) {
			Log.trace("Scope definition mode is active");
			getOutermostPackage().getAuthorityProvider().setEnableWhitelistCheckMode(true);
			state.set(ScopeAuthorityEnum.SCOPE_DEFINITION_MODE_ACTIVE);
		}
	}

	@Override
	public void deactivateScopeDefinitionMode() {
		if (bypassWhitelistCheck) {
			return;
		}

		deregisterScopeFilter();

		ScopeAuthorityEnum scopeDefinitionModeState = state.get();

		if (scopeDefinitionModeState.equals(ScopeAuthorityEnum.SCOPE_DEFINITION_MODE_INACTIVE)) {
			return; // do nothing
		}

		if (scopeDefinitionModeState.equals(ScopeAuthorityEnum.SCOPE_DEFINITION_MODE_ACTIVE)) {
			disableScopeDefinitionMode();
			// This runs only after a real change from active to inactive, discarding the rights
			// caches computed under the whitelist check.
			clearAuthorityCaches();
		}
	}

	private void registerScopeFilter() {
		// Registration happens only with dynamic loading activated; deregistration checks the same
		// condition.
		if (_outermostPackage.getDB().getDatabaseSupportKnowledge().isDynamicLoadActivated()) {
			IScopeFilter scopeFilter = loadScopeFilter();
			((MDFOutermostPackageImpl) _outermostPackage).getAccessFilterProvider().registerFilter(scopeFilter);
		}
	}

	private void deregisterScopeFilter() {
		if (_outermostPackage.getDB().getDatabaseSupportKnowledge().isDynamicLoadActivated()) {
			IScopeFilter scopeFilter = loadScopeFilter();
			((MDFOutermostPackageImpl) _outermostPackage).getAccessFilterProvider().deregisterFilter(scopeFilter);
		}
	}

	@SuppressWarnings("resource")
	private IScopeFilter loadScopeFilter() {
		try (final MandatoryOSGiServiceUse<IScopeFilter> service = new MandatoryOSGiServiceUse<>(getClass(),
				IScopeFilter.class)) {
				// The service is also stored in the scopeFilter field and returned after the
				// service use is closed.
				scopeFilter = service.getService();
		}

		return scopeFilter;
	}

	private void disableScopeDefinitionMode() {
		Log.trace("Scope definition mode is inactive");
		getOutermostPackage().getAuthorityProvider().setEnableWhitelistCheckMode(false);
		state.set(ScopeAuthorityEnum.SCOPE_DEFINITION_MODE_INACTIVE);
	}
	

	private void clearAuthorityCaches() {
		for (MDFObject root : getOutermostPackage().getRoots())
			invalidateAuthorityCache(root);
	}

	public ScopeAuthorityEnum getState() {
		return state.get();
	}

	public void receiveAuthorizationsChangedEvent(IAuthorizationChangeEvent event) {
		// Other event types are ignored, and only the root from getRoot is invalidated, not every
		// root.
		if (AuthorizationChangeEventEnum.WHITELISTCHECK == event.getType()) {
			invalidateAuthorityCache(getOutermostPackage().getRoot());
		}
	}

	/**
	 * The method is synchronized on this instance, so invalidations from events and from
	 * deactivation do not overlap.
	 */
	private synchronized void invalidateAuthorityCache(MDFObject object) {
		object.invalidateRightsManagementCache();
	}

	@Override
	public void dispose() {
		// The listener is removed only when the provider supports change events, which matches the
		// check in the constructor.
		if (getOutermostPackage() != null && getOutermostPackage().getAuthorityProvider() != null) {
			IAuthorityProvider provider = getOutermostPackage().getAuthorityProvider();
			if (provider instanceof IAuthorizationsChangeEventHandler) {
				((IAuthorizationsChangeEventHandler) provider).removeAuthorizationsChangeListener(this);
			}
		}
	}

}
