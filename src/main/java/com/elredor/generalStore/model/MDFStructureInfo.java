package com.elredor.generalStore.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Result of a structure check: the uuids of the artifacts whose structure does not fit.
 */
public class MDFStructureInfo {

	/**
	 * Duplicates are kept; each add appends even for a uuid already listed.
	 */
	private final List<String> _invalidArtifactUUIDs = new ArrayList<>();

	public void addInvalidArtifact(String uuid) {
		_invalidArtifactUUIDs.add(uuid);
	}

	public List<String> getInvalidArtifactUUIDs() {
		// Read-only view, not a copy: later adds show through it.
		return Collections.unmodifiableList(_invalidArtifactUUIDs);
	}

	public boolean isValid() {
		// True when nothing was added.
		return _invalidArtifactUUIDs.isEmpty();
	}
}
