package ru.jallezo.mdf.ext;

import vellavex.core.mm.container.MContainer;
import vellavex.core.mm.container.MContainerType;
import vellavex.utilities.concurrent.ICallable;
import vellavex.uuid.ComposedUUIDParser;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

/**
 * This class represents a simple wrapper for a <code>MDFObject</code>. If a <code>MDFObjectWrapper</code> refers
 * to an artifact that was removed in the meantime, the methods of this class will use the values that were recorded
 * during the construction time instead of directly invoking a method on the artifact.
 */
public class MDFObjectWrapper
{
    /**
     * Snapshot taken at construction, used once the artifact has been removed from the repository.
     */
    private MDFObject artifact;
    private String    _xmiid;
    private String    _uuid;
    private String    _displayName;
    private String    typeName;
    private String    artifactPath;
    private boolean   readAccess;

    /**
     * Creates a new instance of the <code>MDFObjectWrapper</code> class.
     * 
     * @param artifact
     *            the artifact to encapsulate.
     * @param simple
     *            if true, only the ids are recorded.
     */
    private MDFObjectWrapper( MDFObject artifact, boolean simple )
    {
        this.artifact = artifact;
        // Ids are always recorded, so a removed artifact can still be identified.
        this._xmiid = artifact.getXMIID();
        this._uuid = artifact.getUUID();
        // Name, type, path and read access are recorded only for full wrappers. Simple wrappers
        // keep null for these and false for read access.
        if( !simple )
        {
            this._displayName = artifact.refGetElementName();
            this.typeName = artifact.refNLSName();
            this.artifactPath = getPath( artifact );

            ((MDFOutermostPackageImpl) artifact.mdfGetOutermostPackage()).runWithTemporaryEnabledAuthority( new ICallable<Void,RuntimeException>()
            {

                @Override
                public Void call() throws RuntimeException
                {
                    // Read access is checked with authority checks temporarily enabled, so the
                    // value reflects the current user's rights.
                    readAccess = artifact.hasReadAccess();
                    return null;
                }
            } );
        }
    }

    /**
     * Creates a full wrapper from values the artifact has already computed.
     */
    public MDFObjectWrapper( MDFObject artifact, String displayName, String typeName, String artifactPath, boolean readAccess )
    {
        this.artifact = artifact;
        this._xmiid = artifact.getXMIID();
        this._uuid = artifact.getUUID();
        this._displayName = displayName;
        this.typeName = typeName;
        this.artifactPath = artifactPath;
        this.readAccess = readAccess;
    }

    /**
     * Wraps the given artifact into a <code>MDFObjectWrapper</code>, registers the wrapper
     * at the outermost package and returns it.
     */
    public static MDFObjectWrapper wrap( MDFObject artifact )
    {
        // A null artifact gives a null wrapper rather than an exception.
        if( artifact == null )
        {
            return null;
        }

        // Only full wrappers are registered with the repository; wrapSimple is never registered.
        MDFObjectWrapper wrapper = new MDFObjectWrapper( artifact, false );
        // register wrapper
        artifact.mdfGetOutermostPackage().registerMDFObjectWrapper( wrapper );
        return wrapper;
    }
    
    public static MDFObjectWrapper wrapSimple( MDFObject artifact )
    {
        if( artifact == null )
        {
            return null;
        }

        // Records ids only, so toString returns null and hasReadAccess returns false for this
        // wrapper.
        return new MDFObjectWrapper( artifact, true );
    }

    /**
     * Returns the encapsulated artifact.
     * 
     * @return the encapsulated artifact
     */
    public MDFObject getArtifact()
    {
        return this.artifact;
    }

    /**
     * Returns the XMIID of the encapsulated artifact.
     * 
     * @return the XMIID
     */
    public String getXmiid()
    {
        // Returns the live id while the artifact exists, so a change of XMI id is picked up; the
        // snapshot is used once the artifact is removed.
        if( isArtifactAvailable() )
        {
            return this.artifact.getXMIID();
        }
        else
        {
            return this._xmiid;
        }
    }

    /**
     * Returns the UUID of the encapsulated artifact.
     * 
     * @return the UUID
     */
    public String getUuid()
    {
        if( isArtifactAvailable() )
        {
            return this.artifact.getUUID();
        }
        else
        {
            return this._uuid;
        }
    }

    /**
     * Compares this wrapper to another object. The wrapper is equal to another <code>MDFObjectWrapper</code> if it
     * encapsulates the same artifact.
     */
    public boolean equals( Object arg0 )
    {
        // Equality and hash code follow the wrapped artifact, so two wrappers of the same artifact
        // are the same key in maps and sets.
        if( arg0 instanceof MDFObjectWrapper )
        {
            return this.artifact.equals( ((MDFObjectWrapper) arg0).artifact );
        }
        return false;
    }

    /**
     * Returns the hash code of the artifact, encapsulated by this wrapper.
     * 
     * @return the hash code
     */
    public int hashCode()
    {
        return this.artifact.hashCode();
    }

    /**
     * Returns the name recorded within the constructor.
     */
    public String toString()
    {
        // Always the name recorded at construction, even while the artifact exists; null for
        // simple wrappers.
        return this._displayName;
    }

    /**
     * Returns the name of the artifact.
     * 
     * @return the name
     */
    public String getName()
    {
        if( isArtifactAvailable() )
        {
            return this.artifact.refGetElementName();
        }
        else
        {
            return this._displayName;
        }
    }

    /**
     * Checks, if the artifact was removed from the model repository.
     * 
     * @return <code>true</code>, if the artifact exists in the model repository
     *         <code>false</code> otherwise
     */
    private boolean isArtifactAvailable()
    {
        return !this.artifact.refIsRemoved();
    }

    public String getArtifactPath()
    {
        // The path is cached on first success. A removed artifact without a cached path gives
        // null.
        if( this.artifactPath != null )
        {
            return this.artifactPath;
        }
        if( isArtifactAvailable() )
        {
            this.artifactPath = getPath( this.artifact );
        }
        return this.artifactPath;

    }

    public String getTypeName()
    {
        if( isArtifactAvailable() )
        {
            // The live type name while the artifact exists, otherwise the recorded one.
            return this.artifact.refNLSName();
        }
        return this.typeName;
    }

    /**
     * For a container root with a UUID, gives " / branch;revision", with "-" for missing parts,
     * e.g. " / main;3". Otherwise gives "".
     */
    public static String getRevision( MDFObject artifact )
    {
        if( artifact.mdfIsMDFContainerRoot() && artifact.getUUID() != null )
        {
            MContainer<?> mdfContainerRevision = artifact.mdfGetMDFContainer();
            String rev = null;
            String branch = null;
            if( mdfContainerRevision != null )
            {
                MContainerType mdfContainerTypeRevision = mdfContainerRevision.mdfGetContainerType();
                if( mdfContainerTypeRevision != null )
                {
                    rev = mdfContainerTypeRevision.mdfGetRevision();
                    branch = mdfContainerTypeRevision.mdfGetBranch();
                }

            }
            if( rev == null )
            {
                rev = "-";
            }
            // A branch name found through the branch UUID in the UUID overrides the one from the
            // container type.
            String tmp = artifact.mdfGetOutermostPackage().getBranchName(
                    ComposedUUIDParser.parseComposedUUID( artifact.getUUID() ).getBranchUUID() );
            if( tmp != null )
            {
                branch = tmp;
            }
            if( branch == null )
            {
                branch = "-";
            }
            return " / " + branch + ";" + rev;

        }
        else
        {
            return "";
        }
    }

    /**
     * Builds the path from the composite chain, nearest composite first and excluding the object,
     * e.g. parent P under root R gives "/P/R". A top-level object gives "".
     */
    public static String getPath( MDFObject object )
    {
        MDFObject current = object.refImmediateComposite();
        StringBuffer path = new StringBuffer();
        while( current != null )
        {
            path.append( "/" + current.refGetElementName() );
            current = current.refImmediateComposite();
        }
        return path.toString();
    }

    /**
     * Recorded once at construction and never refreshed.
     */
    public boolean hasReadAccess()
    {
        return readAccess;
    }
}
