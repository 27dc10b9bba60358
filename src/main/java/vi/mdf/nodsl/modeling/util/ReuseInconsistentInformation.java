package vi.mdf.nodsl.modeling.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * The inconsistencies found between objects and their reuses (reuse sync and local reuse sequence
 * checks), by the object checked.
 */
public class ReuseInconsistentInformation
{
	/** What differs between a reuse and the object it is compared with. */
	public enum InconsistencyType
	{
		/** A version attribute has another value. */
		VERSION_ATTRIBUTE,
		/** A composite child has no counterpart. */
		COMPOSITE,
		/** A typeOf relation has no counterpart. */
		TYPE_OF,
		/** A relation inside the reused tree has no counterpart. */
		INNER,
		/** A relation inside the reused tree, to a reuse unit, has no counterpart. */
		INNER_REUSE_UNIT,
		/** The reuse is of another type. */
		TYPE,
		/** The core of a reused asset differs. */
		ASSET_CORE,
		/** Several reuses in one parent have the same local reuse sequence. */
		LRS_CONFLICT,
		/** Reuses have check-in states that do not fit together. */
		CI_STATUS_CONFLICT
	}

	/** The object a reuse was compared with. */
	public static final class ReuseReference
	{
		private final MDFObject _artifact;

		/**
		 * artifact must not be null, because getUuid reads it.
		 */
		public ReuseReference(MDFObject artifact)
		{
			_artifact = artifact;
		}

		public MDFObject getArtifact()
		{
			return _artifact;
		}

		public String getUuid()
		{
			// Read from the artifact on every call, not stored.
			return _artifact.getUUID();
		}
	}

	/** One inconsistency of a reuse. */
	public static final class InconsistentInformation
	{
		private final InconsistencyType _type;

		private final MDFObject _reuseToCheck;

		private final ReuseReference _reference;

		private final String _roleName;

		private final Collection<MDFObject> _references;

		private final Collection<MDFObject> _newValueArtifacts;

		private final Collection<MDFObject> _referenceValueArtifacts;

		/**
		 * The collections are stored as passed, not copied.
		 */
		public InconsistentInformation(InconsistencyType type, MDFObject reuseToCheck, ReuseReference reference, String roleName,
				Collection<MDFObject> references, Collection<MDFObject> newValueArtifacts, Collection<MDFObject> referenceValueArtifacts)
		{
			_type = type;
			_reuseToCheck = reuseToCheck;
			_reference = reference;
			_roleName = roleName;
			_references = references;
			_newValueArtifacts = newValueArtifacts;
			_referenceValueArtifacts = referenceValueArtifacts;
		}

		public InconsistencyType getType()
		{
			return _type;
		}

		/** The reuse found inconsistent. */
		public MDFObject getReuseToCheck()
		{
			return _reuseToCheck;
		}

		/** The object it was compared with, or null (local reuse sequence conflicts). */
		public ReuseReference getReference()
		{
			return _reference;
		}

		/** The attribute or relation that differs, or null. */
		public String getRoleName()
		{
			return _roleName;
		}

		/** The objects in conflict with the reuse (local reuse sequence conflicts). */
		public Collection<MDFObject> getReferences()
		{
			return _references;
		}

		/** The values of the reuse that have no counterpart. */
		public Collection<MDFObject> getNewValueArtifacts()
		{
			return _newValueArtifacts;
		}

		/** The values of the reference that have no counterpart. */
		public Collection<MDFObject> getReferenceValueArtifacts()
		{
			return _referenceValueArtifacts;
		}
	}

	/** The inconsistencies by the reuse they were found for. */
	public static final class Inconsistencies
	{
		private final Map<MDFObject, List<InconsistentInformation>> _byReuse = new LinkedHashMap<>();

		private void add(InconsistentInformation inconsistency)
		{
			// Insertion-ordered by the first report of each reuse, so flattenedValues lists reuses
			// in that order, each with its entries in the order they were added.
			_byReuse.computeIfAbsent(inconsistency.getReuseToCheck(), reuse -> new ArrayList<>()).add(inconsistency);
		}

		/** The inconsistencies found for reuse. */
		public List<InconsistentInformation> get(MDFObject reuse)
		{
			// A reuse without entries gives an immutable empty list.
			return _byReuse.getOrDefault(reuse, Collections.emptyList());
		}

		/** All inconsistencies, reuse by reuse. */
		public List<InconsistentInformation> flattenedValues()
		{
			// A new list on each call; changing it does not change the stored entries.
			List<InconsistentInformation> all = new ArrayList<>();
			_byReuse.values().forEach(all::addAll);
			return all;
		}

		/**
		 * Reached from the synchronized isEmpty of the enclosing class.
		 */
		private boolean isEmpty()
		{
			return _byReuse.isEmpty();
		}
	}

	private final Inconsistencies _inconsistencies = new Inconsistencies();

	/** Records an inconsistency of reuseToCheck in roleName against reference. */
	public synchronized void addInconsistentInformation(InconsistencyType type, MDFObject reuseToCheck, MDFObject reference, String roleName,
			Collection<MDFObject> newValueArtifacts, Collection<MDFObject> referenceValueArtifacts)
	{
		// A null reference gives a null ReuseReference rather than one around null, on which
		// getUuid would fail. References stay empty for this kind.
		_inconsistencies.add(new InconsistentInformation(type, reuseToCheck, reference != null ? new ReuseReference(reference) : null,
				roleName, Collections.emptyList(), newValueArtifacts, referenceValueArtifacts));
	}

	/**
	 * Records that the objects (reuses in one parent) share a local reuse sequence; the first of
	 * them is the reuse reported, all of them are the conflicting references.
	 */
	public synchronized void addInconsistentLRSInformation(Collection<? extends MDFObject> conflictingReuses, ReuseReference reference)
	{
		// An empty collection records nothing.
		Iterator<? extends MDFObject> iterator = conflictingReuses.iterator();
		if (!iterator.hasNext())
		{
			return;
		}
		// The first element in iteration order is reported as the reuse; all of them, that one
		// included, are the references. For example, reuses A, B and C with one sequence give
		// reuse A and references [A, B, C].
		_inconsistencies.add(new InconsistentInformation(InconsistencyType.LRS_CONFLICT, iterator.next(), reference, null,
				new ArrayList<>(conflictingReuses), Collections.emptyList(), Collections.emptyList()));
	}

	/**
	 * Synchronized with the add methods.
	 */
	public synchronized boolean isEmpty()
	{
		return _inconsistencies.isEmpty();
	}

	public Inconsistencies getInconsistencies()
	{
		return _inconsistencies;
	}
}
