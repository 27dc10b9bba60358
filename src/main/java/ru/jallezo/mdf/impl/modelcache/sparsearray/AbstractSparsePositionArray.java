/*
 * Holds storage positions in a sparse array that subclasses index through get and length.
 * positionIterator walks every index from 0 to length() - 1 in order and yields each slot's
 * _position, so empty slots are still visited.
 */
package ru.jallezo.mdf.impl.modelcache.sparsearray;

import vellavex.utilities.collections.IntCollection;

import java.util.NoSuchElementException;
import java.util.PrimitiveIterator;

import ru.jallezo.mdf.impl.modelcache.StoragePosition;

public abstract class AbstractSparsePositionArray
{
	public abstract StoragePosition get(int pos);

	public abstract int length();

	public PrimitiveIterator.OfLong positionIterator()
	{
		return new PrimitiveIterator.OfLong()
		{
			private int _index = 0;

			@Override
			public boolean hasNext()
			{
				if (_index < length())
				{
					return true;
				}
				return false;
			}

			@Override
			public long nextLong()
			{
				if (hasNext())
				{
					StoragePosition storagePosition = get(_index);
					_index++;
					// An empty slot yields 0 rather than being skipped, so the sequence always has
					// exactly length() values.
					if (storagePosition == null)
					{
						return 0;
					}
					else
					{
						return storagePosition._position;
					}
				}
				else
				{
					throw new NoSuchElementException();
				}
			}
		};
	}

	public abstract IntCollection getXMIIDsOfAllContainedArtifacts();
}
