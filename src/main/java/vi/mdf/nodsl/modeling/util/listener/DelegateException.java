package vi.mdf.nodsl.modeling.util.listener;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import vellavex.core.mm.container.IModelChangeVisitor;

/**
 * Thrown by a visitor that hands a model change on to other visitors, when some of them failed: it
 * carries the failure of each.
 */
public class DelegateException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	/**
	 * Transient, so the map is not serialized; the suppressed exceptions are.
	 */
	private final transient Map<IModelChangeVisitor<Object>, RuntimeException> _delegated;

	public DelegateException(Map<IModelChangeVisitor<Object>, RuntimeException> delegated)
	{
		super("Delegated model change visitors failed: " + delegated.size());
		// The copy keeps the caller's order and does not see later changes to the caller's map.
		_delegated = Collections.unmodifiableMap(new LinkedHashMap<>(delegated));
		// Each failure appears with its own stack trace under this exception.
		delegated.values().forEach(this::addSuppressed);
	}

	/** The failure of each delegate visitor that failed. */
	public Map<IModelChangeVisitor<Object>, RuntimeException> getDelegated()
	{
		return _delegated;
	}
}
