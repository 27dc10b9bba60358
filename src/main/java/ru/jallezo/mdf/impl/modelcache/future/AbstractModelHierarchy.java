/*
 * Keeps the containment tree of model artifacts, each identified by its integer XMI id, on top of
 * storage that subclasses supply through createHierarchyElement, addHierarchyElement,
 * getHierarchyElement and removeHierarchyElement. Live artifacts enter through syncArtifact, which
 * creates missing elements and any missing ancestors via handleNewArtifact and moves an element
 * when its owner changes. Stored data enters through addArtifact, and the tree is written to and
 * read from a hierarchy.ser file in the given folder. Reads and writes are wrapped in
 * getReadAccess and getWriteAccess, which return null here, so without an override those blocks
 * take no lock. The constructor does not call init, so a subclass must call it to load an existing
 * file.
 */
package ru.jallezo.mdf.impl.modelcache.future;

import vellavex.log.Log;
import vellavex.mdf.AbstractMDFObjectProxy;
import vellavex.utilities.ISafeAutoCloseable;

import com.elredor.generalStore.model.MDFRuntimeException;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;
import java.util.stream.Collectors;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFObjectImpl;
import ru.jallezo.mdf.impl.modelcache.IHierarchyElement;
import ru.jallezo.mdf.impl.modelcache.IModelHierarchy;

public abstract class AbstractModelHierarchy implements IModelHierarchy {
	/**
	 * Parent id stored for roots and returned by getParent for unknown ids; addArtifact treats
	 * only parent ids above it as real parents.
	 */
	public static final int NO_PARENT = -1;
	protected Path _folder;

	public AbstractModelHierarchy(final Path folder) {
		_folder = folder;
	}

	/**
	 * The file is loaded only if it exists, so a fresh folder starts with an empty tree; a read
	 * failure is logged and rethrown unchecked.
	 */
	protected void init() {
		try {
			if (isIndexFileExisting()) {
				readHierarchy();
			}
		} catch (final IOException e) {
			Log.logException("", e, new Object[0]);

			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Creates the element for an artifact and links it under its parent, recursing upward until it
	 * reaches an ancestor already present or a root. Example: artifact 7 has parent 3, which is
	 * not yet in the tree, and 3's parent 1 is present. Element 7 is created with parent 3, the
	 * call for 3 creates it under 1 and adds it to 1's children, then 7 is added to 3's children.
	 * XMI ids must parse as ints, or NumberFormatException is thrown.
	 */
	protected IHierarchyElement handleNewArtifact(final MDFObject artifact) {
		final MDFObject parent = artifact.refImmediateComposite();
		int parentXmiId = NO_PARENT;
		if (parent != null) {
			parentXmiId = Integer.parseInt(parent.getXMIID());
		}

		final int artifactPosition = Integer.parseInt(artifact.getXMIID());
		final IHierarchyElement newElement = createAndAddHierarchyElement(artifactPosition, parentXmiId);
		if (parent != null) {
			// Lets sized storage grow to hold the parent id before that id is looked up.
			ensureCapacity(parentXmiId);
			IHierarchyElement parentElement = getHierarchyElement(parentXmiId);
			if (parentElement == null) {
				parentElement = handleNewArtifact(parent);
			}
			parentElement.addChild(newElement);
		}

		return newElement;
	}

	@Override
	public void syncArtifact(final MDFObject artifact) {
		// A null resource from getWriteAccess is allowed by try-with-resources and is simply not
		// closed.
		try (ISafeAutoCloseable writeAccess = getWriteAccess()) {
			final int position = Integer.parseInt(artifact.getXMIID());
			// Logic for new elements
			IHierarchyElement hierarchyElement = getHierarchyElement(position);
			if (hierarchyElement == null) {
				hierarchyElement = handleNewArtifact(artifact);
			}
			// ParentXmiId is -1 if there is no parent
			final int currentParentPosition = hierarchyElement.getParentXmiId();
			final String parentXmiId = getParentXmiId(artifact);
			// Changing parent
			if (currentParentPosition > -1 && parentXmiId != null && currentParentPosition != Integer.parseInt(parentXmiId)) {
				final IHierarchyElement currentParentHierarchyElement = getHierarchyElement(currentParentPosition);
				currentParentHierarchyElement.removeChild(hierarchyElement);

				final int newParentPosition = Integer.parseInt(parentXmiId);
				IHierarchyElement newParentElement = getHierarchyElement(newParentPosition);
				// The parent id is set before a missing new parent is created, and the element is
				// then added to the new parent's children.
				hierarchyElement.setParentXmiId(newParentPosition);
				if (newParentElement == null) {
					// The missing parent is built from refImmediateComposite, while its id came
					// from the internal owner read by getParentXmiId.
					final MDFObject parent = artifact.refImmediateComposite();
					newParentElement = handleNewArtifact(parent);
				}
				newParentElement.addChild(hierarchyElement);
			}

		}
	}

	/**
	 * Reads the owner through the implementation class and accepts either a loaded object or a
	 * proxy; anything else, including no owner, yields null. The cast requires the artifact to be
	 * an MDFObjectImpl.
	 */
	protected static String getParentXmiId(final MDFObject artifact) {
		final Object parent = ((MDFObjectImpl) artifact).mdfGetElementOwnerInternal();
		if (parent instanceof MDFObject) {
			return ((MDFObject) parent).getXMIID();
		} else if (parent instanceof AbstractMDFObjectProxy) {
			return ((AbstractMDFObjectProxy) parent).getXmiid();
		} else {
			return null;
		}
	}

	@Override
	public void addArtifact(final int xmiId, final int parentXmiId) {
		IHierarchyElement hierarchy = getHierarchyElement(xmiId);
		if (hierarchy == null) {
			hierarchy = createAndAddHierarchyElement(xmiId, parentXmiId);
		}
		hierarchy.setParentXmiId(parentXmiId);

		if (parentXmiId > NO_PARENT) {
			IHierarchyElement parentElement = getHierarchyElement(parentXmiId);
			if (parentElement == null) {
				parentElement = createAndAddHierarchyElement(parentXmiId, NO_PARENT);
			}

			parentElement.addChild(hierarchy);
		}
	}

	@Override
	public void removeElements(final Set<String> deletedArtifacts) {
		try (ISafeAutoCloseable writeAccess = getWriteAccess()) {
			for (final String xmiId : deletedArtifacts) {
				final int position = Integer.parseInt(xmiId);
				final IHierarchyElement remove = removeHierarchyElement(position);
				final int parentXmiId = remove.getParentXmiId();
				if (parentXmiId > 0 && !deletedArtifacts.contains(String.valueOf(remove.getParentXmiId()))) {
					final IHierarchyElement parentElement = getHierarchyElement(parentXmiId);
					if (parentElement != null) {
						parentElement.removeChild(remove);
					}
				}
			}
		}
	}

	/**
	 * @param root the XmiId of the root artifact; it is included in the result if includeRoot is set.
	 * @return all XmiIds below the given artifact in the containment hierarchy, including grandchildren (any distant children).
	 */
	@Override
	public Collection<String> getAllChildren(final String root, final boolean includeRoot) {
		// Children are listed depth first, each before its own children. Example: root 1 has
		// children 2 and 3, and 2 has child 4; with includeRoot set the result is 1, 2, 4, 3.
		// Recursion depth grows with the depth of the tree.
		try (ISafeAutoCloseable readAccess = getReadAccess()) {
			final int position = Integer.parseInt(root);
			final IHierarchyElement hierarchyElement = getHierarchyElement(position);
			if (hierarchyElement == null) {
				throw new MDFRuntimeException("Root not existing in Model Cache Hierarchy");
			}
			final Collection<String> result = new ArrayList<>();
			if (includeRoot) {
				result.add(root);
			}
			addChildrenRecursive(result, hierarchyElement);

			return result;
		}
	}

	@Override
	public Collection<String> getDirectChildren(final String rootXmiId) {
		try (ISafeAutoCloseable readAccess = getReadAccess()) {
			final int position = Integer.parseInt(rootXmiId);
			final IHierarchyElement hierarchyElement = getHierarchyElement(position);
			if (hierarchyElement == null) {
				throw new MDFRuntimeException("Root not existing in Model Cache Hierarchy");
			}
			// Only the first level is returned, in the order the element's children collection
			// yields them.
			return hierarchyElement.getChildren().stream()
							.map(hierarchy -> String.valueOf(hierarchy.getXmiId()))
							.collect(Collectors.toList());
		}
	}

	@Override
	public int getParent(final int xmiId) {
		// Reads without getReadAccess; an id not in the tree gives NO_PARENT, the same result as a
		// root.
		final IHierarchyElement hierarchyElement = getHierarchyElement(xmiId);
		if (hierarchyElement != null) {
			return hierarchyElement.getParentXmiId();
		}
		return NO_PARENT;
	}

	protected abstract IHierarchyElement removeHierarchyElement(final int xmiId);

	public abstract IHierarchyElement getHierarchyElement(final int xmiId);

	protected abstract void addHierarchyElement(final int xmiId, final IHierarchyElement element);

	@Override
	public void removeComposite(final String parentXmiId, final String childXmiId) {
		// Both ids must already be in the tree, or a NullPointerException follows; the Integer
		// from valueOf is unboxed for the int lookup.
		final IHierarchyElement parentElement = getHierarchyElement(Integer.valueOf(parentXmiId));
		final IHierarchyElement childElement = getHierarchyElement(Integer.valueOf(childXmiId));
		childElement.setParentXmiId(NO_PARENT);
		parentElement.removeChild(childElement);
	}

	@Override
	public void addComposite(final String parentXmiId, final String childXmiId) {
		final IHierarchyElement parentElement = getHierarchyElement(Integer.valueOf(parentXmiId));
		final IHierarchyElement childElement = getHierarchyElement(Integer.valueOf(childXmiId));
		// The child is not removed from any previous parent's children, so a move needs
		// removeComposite first.
		parentElement.addChild(childElement);
		childElement.setParentXmiId(Integer.parseInt(parentXmiId));
	}

	private static void addChildrenRecursive(final Collection<String> result, final IHierarchyElement hierarchyElement) {
		for (final IHierarchyElement child : hierarchyElement.getChildren()) {
			result.add(String.valueOf(child.getXmiId()));
			addChildrenRecursive(result, child);
		}
	}

	/**
	 * Builds the element through the subclass factory and registers it under the same id.
	 */
	IHierarchyElement createAndAddHierarchyElement(final int xmiId, final int parentXmiId) {
		final IHierarchyElement hierarchyElement = createHierarchyElement(xmiId, parentXmiId);
		addHierarchyElement(xmiId, hierarchyElement);

		return hierarchyElement;
	}

	protected abstract IHierarchyElement createHierarchyElement(final int xmiId, final int parentXmiId);

	@Override
	public void writeHierarchy(final int maxArtifactId) throws IOException {
		// Writes the full register, up to maxArtifactId, to hierarchy.ser; writeDeltaHierarchy
		// below passes only the dirty ids to the same file.
		final HierarchyWriter hierarchyWriter = new HierarchyWriter(getHierarchyFilePath());
		hierarchyWriter.writeFullRegister(this, maxArtifactId);
	}

	@Override
	public void writeDeltaHierarchy(final Collection<String> dirtyArtifactIds) throws IOException {
		final HierarchyWriter hierarchyWriter = new HierarchyWriter(getHierarchyFilePath());
		hierarchyWriter.writeDeltaRegister(this, dirtyArtifactIds);
	}

	protected void readHierarchy() throws IOException {
		// The reader fills this instance directly and is closed even when reading fails.
		try (HierarchyReader hierarchyReader = new HierarchyReader(getHierarchyFilePath())) {
			hierarchyReader.readHierarchy(this);
		}
	}

	private Path getHierarchyFilePath() {
		return _folder.resolve("hierarchy.ser");
	}

	protected boolean isIndexFileExisting() {
		return getHierarchyFilePath().toFile().exists();
	}

	/**
	 * Locking hook; the null default means no lock is taken.
	 */
	protected ISafeAutoCloseable getReadAccess() {
		return null;
	}

	protected ISafeAutoCloseable getWriteAccess() {
		return null;
	}

	/**
	 * Does nothing by default; subclasses with sized storage can grow it here.
	 */
	protected void ensureCapacity(final int maxArtifactId) {
	}

}
