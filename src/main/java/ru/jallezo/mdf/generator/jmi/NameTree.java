package ru.jallezo.mdf.generator.jmi;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Tree of objects by the segments of their names, read from the simple name outwards: the
 * children of the root are keyed by the simple names, theirs by the name of the enclosing
 * namespace, and so on. A node is ambiguous when more than one object has the segments that lead
 * to it; its children then tell them apart.
 *
 * @param <T> type of the objects
 */
public class NameTree<T>
{
	/** Children by name segment, sorted so that generated code comes out in a fixed order. */
	private final Map<String, NameTree<T>> _children = new TreeMap<String, NameTree<T>>();

	/** The objects whose segments lead to this node. */
	private final List<T> _objects = new ArrayList<T>();

	/**
	 * Adds the object under its name segments from the given index on.
	 *
	 * @param object the object
	 * @param segments the segments of its name, the simple name first
	 * @param index the first segment to use
	 */
	public void add(T object, String[] segments, int index)
	{
		// Once the segments run out the object sits in every node along its path and nowhere
		// deeper.
		if (index >= segments.length)
		{
			return;
		}
		NameTree<T> child = _children.get(segments[index]);
		if (child == null)
		{
			child = new NameTree<T>();
			_children.put(segments[index], child);
		}
		// The object is recorded in every node on its path, so a node's count is the number of
		// objects sharing the segments so far. "a.X" and "b.X" both reach node "X", which is
		// ambiguous; below it, "a" and "b" each hold one.
		child._objects.add(object);
		child.add(object, segments, index + 1);
	}

	public Map<String, NameTree<T>> getChildren()
	{
		// Returns the live map, so changes to it change the tree.
		return _children;
	}

	/**
	 * @return true if more than one object has the segments up to this node
	 */
	public boolean isAmbiguous()
	{
		return _objects.size() > 1;
	}

	/**
	 * @return the object of a node that is not ambiguous
	 */
	public T getObject()
	{
		// Child nodes are created only while adding an object, so they hold at least one. The root
		// holds none, and calling this on it throws IndexOutOfBoundsException. On an ambiguous
		// node it gives the first object added.
		return _objects.get(0);
	}
}
