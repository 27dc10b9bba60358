package vellavex.mdf.modification;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * The states that make an object (or one of its features) modifiable: rights, locks, check-out,
 * ownership. The sets below name the states an edit of a kind needs.
 */
public enum ModifiableState
{
	/** The user has write access by the rights management. */
	WRITE_ACCESS("write access"),
	/** The metamodel and the object's state allow a change. */
	CHANGEABLE("changeable"),
	/** The ownership of the object allows a change. */
	OWNERSHIP("ownership"),
	/** The object is checked out. */
	CHECKED_OUT("checked out"),
	/** The object is locked exclusively. */
	LOCKED("locked"),
	/** The object is locked shared. */
	SHARED_LOCKED("shared locked"),
	/** The object and its subtree are locked exclusively. */
	TREE_LOCKED("tree locked"),
	/** The object and its subtree are locked shared. */
	SHARED_TREE_LOCKED("shared tree locked"),
	/** The object may be reused. */
	REUSABLE("reusable"),
	/** A proxy of the object needs a check-out. */
	PROXY_CHECKOUT("proxy check-out"),
	/** A related proxy was changed. */
	RELATED_PROXY_CHANGED("related proxy changed"),
	/** A related proxy without read access was changed. */
	RELATED_NOREADACCES_PROXY_CHANGED("related proxy without read access changed");

	/** No state: nothing is modifiable. */
	public static final Set<ModifiableState> EDITABLE_NOTHING = Collections.unmodifiableSet(EnumSet.noneOf(ModifiableState.class));

	/** Every state. */
	public static final Set<ModifiableState> ALL_AVAILABLE_STATES = Collections.unmodifiableSet(EnumSet.allOf(ModifiableState.class));

	/** The states of a change without a lock: rights, changeability and ownership. */
	public static final Set<ModifiableState> WRITEABLE = Collections.unmodifiableSet(EnumSet.of(WRITE_ACCESS, CHANGEABLE, OWNERSHIP));

	/** Like {@link #WRITEABLE}, for transactional changes that do not ask for changeability. */
	public static final Set<ModifiableState> WRITE_WITHOUT_CHANGEABLE = Collections.unmodifiableSet(EnumSet.of(WRITE_ACCESS, OWNERSHIP));

	/** The states of a change of the version: writeable, checked out and locked. */
	public static final Set<ModifiableState> EDITABLE_VERSION = Collections.unmodifiableSet(EnumSet.of(WRITE_ACCESS, CHANGEABLE, OWNERSHIP,
			CHECKED_OUT, LOCKED));

	/** {@link #EDITABLE_VERSION} without the lock, for when the lock is taken later. */
	public static final Set<ModifiableState> EDITABLE_VERSION_IF_LOCKED = Collections.unmodifiableSet(EnumSet.of(WRITE_ACCESS, CHANGEABLE,
			OWNERSHIP, CHECKED_OUT));

	/** The states of a change of the content (the children): writeable, checked out, shared locked. */
	public static final Set<ModifiableState> EDITABLE_CONTENT = Collections.unmodifiableSet(EnumSet.of(WRITE_ACCESS, CHANGEABLE, OWNERSHIP,
			CHECKED_OUT, SHARED_LOCKED));

	/** The states of a change of the context or of non finalizable attributes: writeable and shared locked. */
	public static final Set<ModifiableState> EDITABLE_CONTEXT_OR_NON_FINALIZABLE = Collections.unmodifiableSet(EnumSet.of(WRITE_ACCESS,
			CHANGEABLE, OWNERSHIP, SHARED_LOCKED));

	/** All kinds of lock. */
	public static final Set<ModifiableState> ANY_LOCK = Collections.unmodifiableSet(EnumSet.of(LOCKED, SHARED_LOCKED, TREE_LOCKED,
			SHARED_TREE_LOCKED));

	/** Only the exclusive lock. */
	public static final Set<ModifiableState> LOCKED_ONLY = Collections.unmodifiableSet(EnumSet.of(LOCKED));

	/** Only the shared lock. */
	public static final Set<ModifiableState> SHARED_LOCKED_ONLY = Collections.unmodifiableSet(EnumSet.of(SHARED_LOCKED));

	/**
	 * The constant sets above are unmodifiable views, so callers that extend one copy it first, as
	 * ModifiableUtils does with EnumSet.copyOf. Every editable set contains WRITE_ACCESS and
	 * OWNERSHIP. ModifiableUtils also has a private EDITABLE_VERSION_IF_LOCKED without OWNERSHIP,
	 * and the two sets do not give the same results.
	 */
	private final String _displayName;

	private ModifiableState(final String displayName)
	{
		_displayName = displayName;
	}

	/**
	 * @return a readable name of the state, for messages
	 */
	public String getDisplayName()
	{
		// Only for messages. Enum valueOf takes the constant name, not this display name.
		return _displayName;
	}
}
