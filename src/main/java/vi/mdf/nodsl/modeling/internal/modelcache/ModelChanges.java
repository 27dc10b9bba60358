package vi.mdf.nodsl.modeling.internal.modelcache;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The changes of a model since the model cache was last written: the XMI ids of changed and of
 * deleted artifacts, and whether the scope or the visibility (no-read-access proxies) changed.
 */
public class ModelChanges
{
	/**
	 * Insertion-ordered and free of duplicates: an artifact changed twice is listed once, at the
	 * place of its first change.
	 */
	private final Set<String> _changedArtifacts = new LinkedHashSet<>();

	private final Set<String> _deletedArtifacts = new LinkedHashSet<>();

	private boolean _scopeChange;

	private boolean _visibilityChange;

	public void addChangedArtifact(String xmiId)
	{
		_changedArtifacts.add(xmiId);
	}

	/** XMI ids of the changed (or new) artifacts. */
	public Collection<String> getChangedArtifacts()
	{
		// Returns the set itself, not a copy, so changes made through it change these changes.
		return _changedArtifacts;
	}

	/** XMI ids of the deleted artifacts. */
	public Collection<String> getDeletedArtifacts()
	{
		return _deletedArtifacts;
	}

	/**
	 * Once set, only clear() turns the flag off again.
	 */
	public void setScopeChange()
	{
		_scopeChange = true;
	}

	public boolean isScopeChange()
	{
		return _scopeChange;
	}

	public void setVisibilityChange()
	{
		_visibilityChange = true;
	}

	public boolean isVisibilityChange()
	{
		return _visibilityChange;
	}

	/** Adds all changes of other to these. */
	public void addAll(ModelChanges other)
	{
		_changedArtifacts.addAll(other._changedArtifacts);
		_deletedArtifacts.addAll(other._deletedArtifacts);
		// Merging only ever turns flags on; a false flag in other never clears one here.
		_scopeChange |= other._scopeChange;
		_visibilityChange |= other._visibilityChange;
	}

	public void clear()
	{
		_changedArtifacts.clear();
		_deletedArtifacts.clear();
		_scopeChange = false;
		_visibilityChange = false;
	}

	public boolean isEmpty()
	{
		// Empty only when no id is listed and both flags are off.
		return _changedArtifacts.isEmpty() && _deletedArtifacts.isEmpty() && !_scopeChange && !_visibilityChange;
	}

	@Override
	public String toString()
	{
		return "ModelChanges [changed=" + _changedArtifacts + ", deleted=" + _deletedArtifacts + ", scopeChange=" + _scopeChange
				+ ", visibilityChange=" + _visibilityChange + "]";
	}
}
