package com.elredor.generalStore.model;

import almeRel.MDFObjectStateFlags;

/**
 * Basis aller Modellobjekte: haelt die Objekt-Statusflags (ein int) und bietet die benannten
 * Flags als Eigenschaften an. Jede Aenderung eines Flags laeuft ueber
 * {@link #handleFlagSet(int, boolean)}, das Unterklassen fuer Time-Slices und Undo erweitern.
 */
public abstract class GMDObject extends AbstractTimeSliceLockedObject implements MDFObjectStateFlags {

	/**
	 * Each flag is a single bit, so flags combine by OR. Bits 16, 17, 19, 20, 22 to 24, 27 and 29
	 * to 31 have no constant here.
	 */
	public static final int FLAG_CHECKED_OUT = 1;
	/** Not written to the model cache. */
	public static final int FLAG_SCHEDULED_FOR_REMOVE = 2;
	public static final int FLAG_LOCKED = 4;
	public static final int FLAG_READ_ACCESS = 8;
	public static final int FLAG_WRITE_ACCESS = 16;
	public static final int FLAG_SHARED_LOCKED = 32;
	public static final int FLAG_IN_SCOPE = 64;
	public static final int FLAG_OUT_OF_SCOPE_NAVIGABLE = 128;
	public static final int FLAG_RECREATED_LOCALLY = 256;
	public static final int FLAG_NEWEST_REVISION = 512;
	public static final int FLAG_INCOMPLETELY_LOADED = 1024;
	public static final int FLAG_IN_SCOPE_BOUNDARY = 2048;
	public static final int FLAG_LEGEND_ARTEFACT = 4096;
	public static final int FLAG_CHECKED_OUT_IN_DATABASE = 8192;
	public static final int FLAG_MARKED_OBSOLETE = 1 << 14;
	/** Set on objects that came in by an import. */
	public static final int FLAG_IMPORTED = 1 << 15;
	/** Set while RAMC proxies of the object are not resolved yet. */
	public static final int FLAG_UNRESOLVED_RAMC_PROXIES = 1 << 18;
	public static final int FLAG_INVISIBLE_REUSE = 1 << 21;
	public static final int FLAG_RIGHTS_MANAGEMENT_INITIALIZED = 1 << 25;
	public static final int FLAG_HIDDEN_CHILDREN_CHANGED = 1 << 26;
	public static final int FLAG_DERIVATIVE = 1 << 28;

	/**
	 * Protected, so subclasses can write it directly and bypass handleFlagSet.
	 */
	protected int _objectStatusFlags;

	/**
	 * The state of the object in the repository, held apart from the status flags: those are
	 * written, read and copied as a whole, these two never leave the object.
	 */
	private boolean _shadowArtifact;
	private boolean _removed;

	public int getObjectStatusFlags() {
		return _objectStatusFlags;
	}

	/** Replaces all status flags at once (reading a model, taking over the flags of a shadow). */
	protected void internalSetObjectStatusFlags(int objectStatusFlags) {
		_objectStatusFlags = objectStatusFlags;
	}

	/** Whether this object is the shadow of an original in an active time slice. */
	public boolean isShadowArtifact() {
		return _shadowArtifact;
	}

	public void setShadowArtifact(boolean shadowArtifact) {
		_shadowArtifact = shadowArtifact;
	}

	/** Whether the object was removed from its repository. */
	public boolean isRemoved() {
		return _removed;
	}

	public void setRemoved(boolean removed) {
		_removed = removed;
	}

	/**
	 * Sets or clears the flag.
	 *
	 * @return the previous value of the flag
	 */
	protected boolean handleFlagSet(int flag, boolean flagValue) {
		// Read before the write so the caller can tell whether the call changed anything. For a
		// combined flag the result is true only if all of its bits were set. For flag 0 it is
		// always true.
		boolean oldValue = ObjectStatusFlagsUtil.containsFlags(_objectStatusFlags, flag);
		_objectStatusFlags = ObjectStatusFlagsUtil.setFlag(_objectStatusFlags, flag, flagValue);
		return oldValue;
	}

	/**
	 * Sets or clears the flag through {@link #handleFlagSet(int, boolean)}.
	 */
	public void setFlag(int flag, boolean value) {
		// The previous value is dropped here, but subclass overrides of handleFlagSet still see
		// the change.
		handleFlagSet(flag, value);
	}

	/**
	 * Reads through the public getter, so an override of getObjectStatusFlags also applies to
	 * every is-method below.
	 */
	private boolean isFlagSet(int flag) {
		return ObjectStatusFlagsUtil.containsFlags(getObjectStatusFlags(), flag);
	}

	public boolean isCheckedout() {
		return isFlagSet(FLAG_CHECKED_OUT);
	}

	public void setCheckoutStatus(boolean checkedOut) {
		// Every named setter goes through handleFlagSet so that time slice and undo handling in
		// subclasses sees the change.
		handleFlagSet(FLAG_CHECKED_OUT, checkedOut);
	}

	public boolean isCheckedoutInDatabase() {
		return isFlagSet(FLAG_CHECKED_OUT_IN_DATABASE);
	}

	public void setDBCheckoutStatus(boolean checkedOut) {
		handleFlagSet(FLAG_CHECKED_OUT_IN_DATABASE, checkedOut);
	}

	public boolean isScheduledForRemove() {
		return isFlagSet(FLAG_SCHEDULED_FOR_REMOVE);
	}

	public void setScheduledForRemove(boolean scheduledForRemove) {
		handleFlagSet(FLAG_SCHEDULED_FOR_REMOVE, scheduledForRemove);
	}

	public boolean isLocked() {
		return isFlagSet(FLAG_LOCKED);
	}

	public void setLockStatus(boolean locked) {
		handleFlagSet(FLAG_LOCKED, locked);
	}

	public boolean isSharedLocked() {
		return isFlagSet(FLAG_SHARED_LOCKED);
	}

	public void setSharedLockStatus(boolean sharedLocked) {
		handleFlagSet(FLAG_SHARED_LOCKED, sharedLocked);
	}

	public boolean isInScope() {
		return isFlagSet(FLAG_IN_SCOPE);
	}

	public void setInScope(boolean inScope) {
		handleFlagSet(FLAG_IN_SCOPE, inScope);
	}

	public boolean isInScopeBoundary() {
		return isFlagSet(FLAG_IN_SCOPE_BOUNDARY);
	}

	public void setInScopeBoundary(boolean inScopeBoundary) {
		handleFlagSet(FLAG_IN_SCOPE_BOUNDARY, inScopeBoundary);
	}

	public boolean isOutOfScopeNavigable() {
		return isFlagSet(FLAG_OUT_OF_SCOPE_NAVIGABLE);
	}

	public void setOutOfScopeNavigable(boolean outOfScopeNavigable) {
		handleFlagSet(FLAG_OUT_OF_SCOPE_NAVIGABLE, outOfScopeNavigable);
	}

	public boolean isRecreatedLocally() {
		return isFlagSet(FLAG_RECREATED_LOCALLY);
	}

	public void setRecreatedLocally(boolean recreatedLocally) {
		handleFlagSet(FLAG_RECREATED_LOCALLY, recreatedLocally);
	}

	public boolean isNewestRevision() {
		return isFlagSet(FLAG_NEWEST_REVISION);
	}

	public void setNewestRevisionStatus(boolean newestRevision) {
		handleFlagSet(FLAG_NEWEST_REVISION, newestRevision);
	}

	public boolean isIncompletelyLoaded() {
		return isFlagSet(FLAG_INCOMPLETELY_LOADED);
	}

	public void setIncompletelyLoaded(boolean incompletelyLoaded) {
		handleFlagSet(FLAG_INCOMPLETELY_LOADED, incompletelyLoaded);
	}

	public boolean isLegendArtefact() {
		return isFlagSet(FLAG_LEGEND_ARTEFACT);
	}

	public void setIsLegendArtefact(boolean legendArtefact) {
		handleFlagSet(FLAG_LEGEND_ARTEFACT, legendArtefact);
	}

	public boolean hasInvisibleReuse() {
		return isFlagSet(FLAG_INVISIBLE_REUSE);
	}

	public void setInvisibleReuse(boolean invisibleReuse) {
		handleFlagSet(FLAG_INVISIBLE_REUSE, invisibleReuse);
	}

	public boolean isMarkedObsolete() {
		return isFlagSet(FLAG_MARKED_OBSOLETE);
	}

	public void setIsMarkedObsolete(boolean obsolete) {
		handleFlagSet(FLAG_MARKED_OBSOLETE, obsolete);
	}

	public boolean isImported() {
		return isFlagSet(FLAG_IMPORTED);
	}

	public void setImported(boolean imported) {
		handleFlagSet(FLAG_IMPORTED, imported);
	}

	public boolean hasHiddenChildrenChanged() {
		return isFlagSet(FLAG_HIDDEN_CHILDREN_CHANGED);
	}

	public void setHiddenChildrenChanged(boolean hiddenChildrenChanged) {
		handleFlagSet(FLAG_HIDDEN_CHILDREN_CHANGED, hiddenChildrenChanged);
	}
}
