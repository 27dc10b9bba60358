/*
 * Fixed-size bucket of a sparse array that maps slot indices to storage positions, kept as
 * parallel long position and int length arrays. A length of 0 marks an empty slot, so get returns
 * null for it and counting, copying and collecting skip it. Each bucket holds a weak link to one
 * model sequence, and copy clones both arrays for a new sequence so edits to either bucket stay
 * separate.
 */
package ru.jallezo.mdf.impl.modelcache.persistence.file;

import vellavex.utilities.collections.IntCollection;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Optional;

import ru.jallezo.mdf.impl.modelcache.StoragePosition;
import ru.jallezo.mdf.impl.modelcache.sparsearray.AbstractArrayBucket;
import ru.jallezo.mdf.impl.modelcache.util.ArtifactPosition;
import ru.jallezo.mdf.impl.timeslice.IModelSequence;

class TimesliceBucket extends AbstractArrayBucket
{
    // contains the patch mappings for a single model sequence context. Consist of the set of arrays. All arrays have the same length == bucket size
    private final WeakReference<IModelSequence> _modelSequence;
    /**
     * Index i of _positions and _lengths together describes slot i; both arrays always have the
     * same size.
     */
    private final long[] _positions;
    private final int[] _lengths;

    public TimesliceBucket(final int size, final IModelSequence modelSequence)
    {
        // The weak reference lets the sequence be garbage collected, after which getModelSequence
        // returns an empty Optional.
        _modelSequence = new WeakReference<>(modelSequence);
        _positions = new long[size];
        _lengths = new int[size];
    }

    private TimesliceBucket(final TimesliceBucket source, final IModelSequence modelSequence)
    {
        _modelSequence = new WeakReference<>(modelSequence);
        // Cloning keeps the copy independent of the source bucket.
        _positions = source._positions.clone();
        _lengths = source._lengths.clone();
    }

    public TimesliceBucket copy(final IModelSequence modelSequence)
    {
        return new TimesliceBucket(this, modelSequence );
    }

    public Optional<IModelSequence> getModelSequence()
    {
        return Optional.ofNullable(_modelSequence.get());
    }

    @Override
    public StoragePosition set(final int index, final StoragePosition value)
    {
        // A null value clears the slot and returns what was there.
        if (value == null)
            return remove(index);

        // Returns the previous entry; a value with length 0 is stored but reads back as null.
        final StoragePosition old = get(index);
        _positions[index] = value._position;
        _lengths[index] = value._length;
        return old;
    }

    @Override
    public StoragePosition get(final int index)
    {
        final int length = _lengths[index];
        if (length == 0)
            return null;
        final long position = _positions[index];
        return new StoragePosition(position, length);
    }

    /**
     * Copies the slot into the caller's object without allocating; unlike get, an empty slot
     * yields length 0 rather than null.
     */
    public void fill(final int index, final StoragePosition value)
    {
        value._position = _positions[index];
        value._length = _lengths[index];
    }


    @Override
    public StoragePosition remove(final int index)
    {
        final StoragePosition old = get(index);
        _lengths[index] = 0;
        _positions[index] = 0;
        return old;
    }

    @Override
    protected void copyValues(final Collection<ArtifactPosition> result, final int positionModifier)
    {
        for (int i = 0; i < _lengths.length; i++)
        {
            final int length = _lengths[i];
            if (length > 0)
                result.add(new ArtifactPosition(i + positionModifier, new StoragePosition(_positions[i], length)));
        }
    }

    @Override
    protected int countUsedPositions()
    {
        int count = 0;
        for (final int length : _lengths)
        {
            if (length > 0)
            {
                count++;
            }
        }
        return count;
    }

    @Override
    public void collectFilledPositions(final IntCollection collected, final int positionOffset)
    {
        for (int i = 0; i < _lengths.length; i++)
        {
            if(_lengths[i]>0)
            {
                collected.add(positionOffset + i);
            }
        }
    }

}
