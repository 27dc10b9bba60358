package vi.mdf.nodsl.modeling.internal.modelcache;

import java.util.Collection;

/**
 * What a model cache keeps besides the artifacts: the XMI ids of the artifacts without read access
 * and the scope information. Either may be null when it was not collected.
 */
public class AdditionalModelInformation
{
	/** The active scope (UUID, roots, predefined or not) and the additional and temporary scope roots. */
	public static class ScopeInformation
	{
		private final String _uuid;

		private final Collection<String> _activeScopeRoots;

		private final Collection<String> _additionalScopeRoots;

		private final Collection<String> _temporaryScopeRoots;

		private final boolean _predefined;

		/**
		 * The collections are stored as passed, not copied; changes made by the caller show
		 * through.
		 */
		public ScopeInformation(String uuid, Collection<String> activeScopeRoots, Collection<String> additionalScopeRoots,
				Collection<String> temporaryScopeRoots, boolean predefined)
		{
			_uuid = uuid;
			_activeScopeRoots = activeScopeRoots;
			_additionalScopeRoots = additionalScopeRoots;
			_temporaryScopeRoots = temporaryScopeRoots;
			_predefined = predefined;
		}

		/** The UUID of the active scope, or null when no scope is active. */
		public String getUuid()
		{
			return _uuid;
		}

		public Collection<String> getActiveScopeRoots()
		{
			return _activeScopeRoots;
		}

		public Collection<String> getAdditionalScopeRoots()
		{
			return _additionalScopeRoots;
		}

		public Collection<String> getTemporaryScopeRoots()
		{
			return _temporaryScopeRoots;
		}

		/**
		 * True if the active scope is a predefined one.
		 */
		public boolean isPredefined()
		{
			return _predefined;
		}
	}

	private final Collection<String> _invisibleArtifacts;

	private final ScopeInformation _scopeInformation;

	/**
	 * Either argument may be null when that part was not collected; both are stored as passed.
	 */
	public AdditionalModelInformation(Collection<String> invisibleArtifacts, ScopeInformation scopeInformation)
	{
		_invisibleArtifacts = invisibleArtifacts;
		_scopeInformation = scopeInformation;
	}

	/** XMI ids of the artifacts without read access. */
	public Collection<String> getInvisibleArtifacts()
	{
		return _invisibleArtifacts;
	}

	/**
	 * Null when the scope information was not collected.
	 */
	public ScopeInformation getScopeInformation()
	{
		return _scopeInformation;
	}
}
