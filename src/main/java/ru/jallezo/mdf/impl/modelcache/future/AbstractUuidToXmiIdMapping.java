/*
 * Base for an index from XMI id to the hash codes of each artifact's UUID and version id, held for
 * the outermost package and persisted in a folder. addMapping feeds both maps from one artifact,
 * and subclasses store, query and write them in full or as deltas. Only hashCode values are kept,
 * and several ids can share a hash, so lookups by UUID return the possible XMI ids for each UUID.
 */
package ru.jallezo.mdf.impl.modelcache.future;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import ru.jallezo.mdf.ext.MDFObject;

import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;

public abstract class AbstractUuidToXmiIdMapping {
	protected Path _folder;
	protected IInternalMDFOutermostPackage _outermost;

	public AbstractUuidToXmiIdMapping(final IInternalMDFOutermostPackage outermost, final Path folder) {
		_outermost = outermost;
		_folder = folder;
	}

	public abstract void init();

	public void addMapping(final MDFObject mdfObject) {
		addUuidMapping(Integer.valueOf(mdfObject.getXMIID()), mdfObject.getUUID().hashCode());
		addVersionIdMapping(Integer.valueOf(mdfObject.getXMIID()), mdfObject.mdfGetVersionID().hashCode());
	}

	public void dispose() {
	}

	protected abstract void addUuidMapping(Integer xmiId, final int uuidHash);

	protected abstract void addVersionIdMapping(Integer xmiId, final int versionIdHash);

	public abstract Map<String, Collection<String>> getPossibleXmiIds(final Collection<String> uuids);

	public abstract List<Integer> getXmiIdToUuidHash();

	public abstract List<Integer> getXmiIdToVersionIdHash();

	public abstract void writeMapping(int maxArtifactId) throws IOException;

	public abstract void writeDeltaMapping(Collection<MDFObject> artifacts, Collection<String> dirtyArtifactIds) throws IOException;

}
