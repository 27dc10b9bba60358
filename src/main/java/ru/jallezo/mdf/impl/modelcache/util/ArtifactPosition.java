/*
 * Mutable pair of an integer xmi id and a StoragePosition, whose setters overwrite the values in
 * place so one instance can be reused.
 */
package ru.jallezo.mdf.impl.modelcache.util;

import ru.jallezo.mdf.impl.modelcache.StoragePosition;

public class ArtifactPosition
{
    private int _xmiId;
    private StoragePosition _position;

    public ArtifactPosition()
    {
        // EMPTY
    }

    public ArtifactPosition(int xmiId, StoragePosition position)
    {
        _xmiId = xmiId;
        _position = position;
    }

    public StoragePosition getStoragePosition()
    {
        return _position;
    }

    public int getXmiId()
    {
        return _xmiId;
    }

    public void set(int xmiid, StoragePosition pos)
    {
        _xmiId = xmiid;
        _position = pos;
    }

    /**
     * Unlike the other setter, this keeps the current StoragePosition object and updates its
     * fields, so a position must already have been assigned.
     */
    public void set(int xmiid, long position, int length)
    {
        _xmiId = xmiid;
        _position.set(position, length);
    }

    @Override
    public String toString()
    {
        return new StringBuilder("xmiId: ").append(_xmiId).append(" position: ").append(_position).toString();
    }
}
