/*
 * Contract for a model's parent/child hierarchy addressed by xmi ids, as int in some methods and
 * String in others. It covers parent and child queries, writing a full or a delta hierarchy, and
 * adding, removing or syncing elements and composite links.
 */
package ru.jallezo.mdf.impl.modelcache;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import ru.jallezo.mdf.ext.MDFObject;

public interface IModelHierarchy {

	public int getParent(int xmiid);

	public Collection<String> getAllChildren(final String xmiId, final boolean includeSelf);

	public Collection<String> getDirectChildren(final String xmiId);

	// write only stated hierarchy into current writer
	public void writeHierarchy(final int xmiId) throws IOException;
	
	public void writeDeltaHierarchy(final Collection<String> deltaIds) throws IOException;
	
	public void syncArtifact(final MDFObject object);

	public void removeElements(final Set<String> xmiIds);

	public void addArtifact(final int parent, final int xmiId);

	public List<Integer> getXmiIdToParent();

	public void removeComposite(String parentXmiId, String childXmiId);

	public void addComposite(String parentXmiId, String childXmiId);
}
