/*
 * Walks an object and every object reachable through its composite-children references in
 * pre-order depth-first order. The stack alternates two node kinds: an object node yields its
 * object once and then opens one reference node per composite-children reference, and a reference
 * node yields nothing itself but opens an object node per target. hasNext moves the stack until
 * its top holds an unvisited object or the stack is empty. next reads that top and uses
 * _requiresAdvance so that the stack is never advanced twice between two values.
 */
package ru.jallezo.mdf.impl.iterators;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.NoSuchElementException;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFReference;
import ru.jallezo.mdf.impl.MDFReferenceIteratorKind;

import vi.mdf.nodsl.modeling.internal.iterator.IMDFNode;

/**
 * A traversal iterator for traversing a containment tree formed by objects and references.
 * The iterator is implemented in a depth-first search manner.
 */
public class MDFDepthFirstIterator implements Iterator<MDFObject>
{
	/**
	 * Path from the root down to the current position; the top is the node next() reads.
	 */
	final Deque<IMDFNode<MDFObject>>	_dfsStack;
	/**
	 * Set after next() hands out a value so that the following next() first advances via
	 * hasNext(); hasNext() clears it once the top is positioned.
	 */
	boolean						_requiresAdvance;

	/**
	 * A traversal iterator for traversing a containment tree formed by objects and
	 * references. The iterator is implemented in a depth-first search manner.
	 *
	 * @param p_rootObject
	 *            the root object to start the traversal from
	 */
	public MDFDepthFirstIterator(final MDFObject p_rootObject)
	{
		_dfsStack = new ArrayDeque<IMDFNode<MDFObject>>();
		_requiresAdvance = true;
		// The root is pushed unvisited, so the first hasNext() returns true at once and the root
		// is the first value.
		_dfsStack.push(new MDFObjectNode(p_rootObject));
	}

	@Override
	public boolean hasNext()
	{
		IMDFNode<MDFObject> l_currentNode = _dfsStack.peek();
		while (l_currentNode != null) {
			// Checking the object before its outgoing edges gives pre-order: for a root R whose
			// reference lists A then B, the order is R, A with A's whole subtree, then B.
			if (l_currentNode.hasLocalValue()) {
				_requiresAdvance = false;
				return true;
			} else if (l_currentNode.hasNextOutgoing()) {
				_dfsStack.push(l_currentNode.getNextOutgoing());
				l_currentNode = _dfsStack.peek();
			} else {
				// A node with nothing left is popped, returning to its parent, which may still
				// have more references or targets.
				_dfsStack.pop();
				l_currentNode = _dfsStack.peek();
			}
		}
		_requiresAdvance = false;
		return false;
	}

	@Override
	public MDFObject next()
	{
		// Lets next() work without a prior hasNext(); repeated hasNext() calls without next() stay
		// on the same unvisited top.
		if (_requiresAdvance) {
			hasNext();
		}

		final IMDFNode<MDFObject> l_visitedNode = _dfsStack.peek();
		// A null or already-visited top after advancing means the walk is finished.
		if (l_visitedNode != null && l_visitedNode.hasLocalValue()) {
			final MDFObject l_visitedObject = l_visitedNode.visitLocalValue();
			// The object's references are only explored on the next advance, after it has been
			// handed out.
			_requiresAdvance = true;
			return l_visitedObject;
		} else {
			throw new NoSuchElementException("Iteration beyond bounds on " + l_visitedNode);
		}
	}

	private static class MDFObjectNode implements IMDFNode<MDFObject>
	{

		private MDFObject			_object;
		private boolean				_wasVisited	= false;
		private Iterator<MDFReference>	_references;

		MDFObjectNode(final MDFObject p_object)
		{
			_object = p_object;
		}

		@Override
		public boolean hasLocalValue()
		{
			return !_wasVisited;
		}

		@Override
		public boolean hasNextOutgoing()
		{
			return hasNextReference();
		}

		@Override
		public IMDFNode<MDFObject> getNextOutgoing()
		{
			return new MDFReferenceNode(_references.next());
		}

		private boolean hasNextReference()
		{
			if (_references == null) {
				// References are fetched lazily on first demand, that is, only after this object
				// has already been returned.
				_references = _object.mdfReferences(MDFReferenceIteratorKind.COMPOSITE_CHILDREN, false).iterator();
			}
			return _references.hasNext();
		}

		@Override
		public MDFObject visitLocalValue()
		{
			_wasVisited = true;
			return _object;
		}

		@Override
		public String toString()
		{
			return "MDFObjectNode [_object=" + _object + ", _wasVisited=" + _wasVisited + "]";
		}

	}

	private static class MDFReferenceNode implements IMDFNode<MDFObject>
	{

		/**
		 * Targets of a single reference; hasLocalValue is false here, so hasNext() never stops on
		 * this node and only descends through it.
		 */
		private Iterator<MDFObject>	_references;

		public MDFReferenceNode(final MDFReference p_next)
		{
			_references = p_next.iterator();
		}

		@Override
		public boolean hasLocalValue()
		{
			return false;
		}

		@Override
		public MDFObject visitLocalValue()
		{
			return null;
		}

		@Override
		public boolean hasNextOutgoing()
		{
			return _references.hasNext();
		}

		@Override
		public IMDFNode<MDFObject> getNextOutgoing()
		{
			return new MDFObjectNode(_references.next());
		}

		@Override
		public String toString()
		{
			return "MDFReferenceNode [_references=" + _references + "]";
		}
	}
}
