package ru.jallezo.mdf.impl;

import vellavex.mdf.MDFObjectProxy;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Holds an object reference that is to be replaced with a corresponding proxy reference.
 * 
 */
public class ReferenceToReplaceWithProxy {

    /**
     * The fields are set only in the constructor; no setters exist.
     */
    private MDFObject _source;

    private String _relationName;

    private MDFObject _artifactToReplace;

    /**
     * The proxy takes the place of _artifactToReplace in _source's relation named _relationName.
     */
    private MDFObjectProxy _proxy;

    /**
     * Creates an instance of ReferenceToReplaceWithProxy
     * 
     * @param source
     *            Artifact where to replace the reference
     * @param relationName
     *            Name of the relation
     * @param artifactToReplace
     *            The reference to replace
     * @param proxy
     *            The replacement reference
     */
    public ReferenceToReplaceWithProxy(MDFObject source, String relationName, MDFObject artifactToReplace, MDFObjectProxy proxy) {
        super();
        _source = source;
        _relationName = relationName;
        _artifactToReplace = artifactToReplace;
        _proxy = proxy;
    }

    /**
     * @return {@link #_source}
     */
    public MDFObject getSource() {
        return _source;
    }

    /**
     * @return {@link #_relationName}
     */
    public String getRelationName() {
        return _relationName;
    }

    /**
     * @return {@link #_artifactToReplace}
     */
    public MDFObject getArtifactToReplace() {
        return _artifactToReplace;
    }

    /**
     * @return {@link #_proxy}
     */
    public MDFObjectProxy getProxy() {
        return _proxy;
    }

}
