/*
 * Keeps one flag byte per numeric XMI id in a growable array and persists that array to a
 * "scopeCache.ser" file in a given folder. A byte marks its artifact as in scope or as out of
 * scope but navigable. Artifacts are mapped to their slot by parsing their XMI id string as an
 * int. Every flag change made through the add and update methods records the id in a dirty set, so
 * writeDirty can rewrite only the changed bytes; a full write, a delta write or a read resets that
 * set. Lookups grow the array first, so asking about an unseen id returns 0 rather than failing.
 */
package ru.jallezo.mdf.impl.modelcache;

import vellavex.mdf.scope.IScopeCollection;
import vellavex.utilities.collections.IntCollection;

import com.elredor.generalStore.model.GMDObject;

import gnu.trove.set.hash.TIntHashSet;

import java.io.IOException;
import java.nio.file.Path;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Contains a collection of XMIIDs and their scope flags.
 * 
 */
public class RamcScopeCollection implements IScopeCollection
{
    // bit positions of the flags within a flag byte
    private static final int SCOPE_FLAG = 2;
    /**
     * Both constants are shift amounts, so in a stored byte the scope bit has value 4 and the
     * navigable bit has value 16.
     */
    private static final int NAVIGABLE_FLAG = 4;
    
    
    /**
     * Indexed directly by XMI id. It stays null until the first lookup, write or read, and
     * readIndexFile replaces it wholesale.
     */
    private byte[] _scopeFlags = null;
    /**
     * Ids whose byte changed since the last write or read; writeDirty uses it to write only those
     * offsets.
     */
    private TIntHashSet _dirty = new TIntHashSet();
    
    
    /**
     * Copies the stored flags of the artifact onto the artifact itself; an XMI id that is not a
     * number leaves the artifact untouched.
     */
    public void syncScopeFlags(MDFObject artifact)
    {
        int xmiid;
        try
        {
            xmiid = getXmiId(artifact);
        }
        catch(NumberFormatException e)
        {
            //TODO handle
            return;
        }
        
        byte flags = getFlags(xmiid);
        setScopeFlags(artifact, flags);
    }
    
    /**
     * In scope wins over navigable. A byte with neither bit leaves the artifact as it is, since
     * only true is ever set. The artifact must be a GMDObject, or the cast throws
     * ClassCastException.
     */
    public static void setScopeFlags(MDFObject artifact, byte flags)
    {
        if(isInScope(flags))
            ((GMDObject)artifact).setInScope(true);
        else if(isNavigable(flags))
            ((GMDObject)artifact).setOutOfScopeNavigable(true);
    }

    public boolean addInScope(MDFObject artifact)
    {
        return addInScope(getXmiId(artifact));
    }

    public boolean addInScope(int xmiid)
    {
        // Returns false without marking the id dirty when the scope bit is already set, so
        // repeated calls cause no extra writes.
        if(isInScope(xmiid))
            return false;
        
        setFlag(xmiid, SCOPE_FLAG);
        markDirty(xmiid);
        return true;
    }
    
    public boolean isInScope(MDFObject artifact)
    {
        final int xmiId = getXmiId(artifact);
        return isInScope(xmiId);
    }
    
    public boolean addOutOfScopeNavigable(int xmiId)
    {
        // An artifact already in scope is not downgraded: the call returns false and its byte
        // stays as it is.
        if(isInScope(xmiId))
            return false;
        
        if(isOutOfScopeNavigable(xmiId))
            return false;

        setFlag(xmiId, NAVIGABLE_FLAG);
        markDirty(xmiId);
        return true;
    }

    public IntCollection getContainedArtifacts()
    {
        BitSet result = new BitSet(_scopeFlags.length);
        int pos = 0;
        for(byte b : _scopeFlags)
        {
            if(b > 0)
                result.set(pos);
            
            pos++;
        }
        
        throw new UnsupportedOperationException();
    }
    
    /**
     * Grows the array if needed, so an id beyond the current length yields 0.
     */
    public byte getFlags(int xmiId)
    {
        assureSize(xmiId);
        return _scopeFlags[xmiId];
    }
    
    /**
     * Replaces the whole byte without marking the id dirty, so the value reaches the file only
     * through a full write or when a later change marks the id.
     */
    public void addScopeFlags(int xmiId, byte scopeFlags)
    {
        assureSize(xmiId);
        _scopeFlags[xmiId] = scopeFlags;
    }

    @Override
    public boolean isInScope(int xmiId)
    {
        return isInScope(getFlags(xmiId));
    }
    
    @Override
    public boolean isOutOfScopeNavigable(int xmiId)
    {
        return isNavigable(getFlags(xmiId));
    }

    /**
     * Example: byte 4 gives true, byte 16 gives false.
     */
    public static boolean isInScope(byte flagByte)
    {
        if((flagByte & (1 << SCOPE_FLAG)) != 0)
            return true;
        else
            return false;
    }

    private static boolean isNavigable(byte flagByte)
    {
        if((flagByte & (1 << NAVIGABLE_FLAG)) != 0)
            return true;
        else
            return false;
    }

    private void markDirty(int xmiid)
    {
        _dirty.add(xmiid);
    }
    
    /**
     * Stores only the one bit and replaces the whole byte; setting navigable on a byte of 4 leaves
     * 16, which clears the scope bit.
     */
    private void setFlag(int xmiId, int flag)
    {
        assureSize(xmiId);
        _scopeFlags[xmiId] = (byte)(1 << flag);
    }
    
    /**
     * Grows to about ten percent past the requested id, with at least 1000 entries, and copies the
     * old bytes to the front. Example: a 1000-byte array and id 2000 give max(2000 + 200, 1000) =
     * 2200 entries.
     */
    private void assureSize(int xmiId)
    {
        if(_scopeFlags == null)
            _scopeFlags = new byte[Math.max(xmiId, 1000)];
        
        if(_scopeFlags.length > xmiId)
            return;
        
        byte[] tmp = _scopeFlags;
        final int newSize = Math.max(xmiId + (int)(xmiId / 10d), 1000);
        _scopeFlags = new byte[newSize];
        System.arraycopy(tmp, 0, _scopeFlags, 0, tmp.length);
    }

    private static int getXmiId(MDFObject artifact)
    {
        // Throws NumberFormatException for an XMI id that is not a decimal int.
        return Integer.parseInt(artifact.getXMIID());
    }

    public void writeIndexFile(Path folder) throws IOException
    {
        // Nothing was ever looked up or read, so no file is written and the dirty set is kept.
        if(_scopeFlags == null)
            return;
        
        final Path file = folder.resolve("scopeCache.ser");
        
        try(ScopeCacheWriter scopeCacheWriter = new ScopeCacheWriter(file))
        {
            scopeCacheWriter.writeScopeCache(_scopeFlags);
        }
        
        clearDirty();
    }

    /**
     * Uses the same file as writeIndexFile; ScopeCacheWriter decides between writing the dirty
     * bytes one by one and writing the whole array.
     */
    public void writeDirty(Path folder) throws IOException
    {
        final Path file = folder.resolve("scopeCache.ser");

        try(ScopeCacheWriter scopeCacheWriter = new ScopeCacheWriter(file))
        {
            scopeCacheWriter.writeDeltaScopeCache(_scopeFlags, _dirty);
        }
        
        clearDirty();
    }
    
    public void readIndexFile(Path folder) throws IOException
    {
        // Cleared first, so changes made before the read are forgotten even when no file exists.
        clearDirty();
        // A missing or empty file leaves the current flags as they are.
        final Path file = folder.resolve("scopeCache.ser");
        //there is no cache for this file
        if(!file.toFile().exists() || file.toFile().length() <= 0)
            return;

        // The file content becomes the array as read, one byte per id, replacing any earlier
        // flags.
        try(ScopeCacheReader reader = new ScopeCacheReader(file))
        {
            _scopeFlags = reader.readScopeCache();
        }

    }

    private void clearDirty()
    {
        _dirty = new TIntHashSet();
    }
    
    public void updateCollection(Collection<MDFObject> changedArtifacts, Collection<String> deletedArtifacts)
    {
        for(MDFObject mdfObject : changedArtifacts)
        {
            int xmiId = getXmiId(mdfObject);
            byte flags = getFlags(xmiId);
            
            // Only adds flags: an artifact that left scope keeps its stored bit, and one that is
            // both in scope and navigable gets only the scope bit.
            if(((GMDObject)mdfObject).isInScope() && !isInScope(flags))
            {
                setFlag(xmiId, SCOPE_FLAG);
                markDirty(xmiId);
            }
            else if(((GMDObject)mdfObject).isOutOfScopeNavigable() && !isNavigable(flags))
            {
                setFlag(xmiId, NAVIGABLE_FLAG);
                markDirty(xmiId);
            }
        }
        
        for(String xmiId : deletedArtifacts)
        {
            int xmiid = Integer.parseInt(xmiId);
            // An id past the end of the array never had a slot, so there is nothing to clear.
            if (_scopeFlags.length <= xmiid)
                continue;

            _scopeFlags[xmiid] = 0;
            markDirty(xmiid);
        }

    }
    
    /**
     * Builds the one-byte stored form from any scope collection, with in scope taking precedence:
     * in scope gives 4, navigable only gives 16, neither gives 0.
     */
    public static byte getScopeFlagByte(IScopeCollection scopeCollection, int xmiId)
    {
        byte flag = 0;
        
        if(scopeCollection.isInScope(xmiId))
        {
            flag = (byte)(1 << SCOPE_FLAG);
        }
        else if(scopeCollection.isOutOfScopeNavigable(xmiId))
        {
            flag = (byte)(1 << NAVIGABLE_FLAG);
        }

        return flag;
    }
    
    /**
     * No additional scope roots are kept, so adding, removing and checking always return false.
     */
    public boolean addAdditionalScopeRoot(String xmiId)
    {
        return false;
    }

    public boolean removeAdditionalScopeRoot(String xmiid)
    {
        return false;
    }
    
    public boolean isAdditionalScopeRoot(String xmiId)
    {
        return false;
    }

    /**
     * There are no additional scope roots for this scope collection.
     */
    @Override
    public Collection<String> getAdditionalScopeRoots()
    {
        return Collections.emptyList();
    }

    public Collection<String> getRoots()
    {
        return Collections.emptyList();
    }
}
