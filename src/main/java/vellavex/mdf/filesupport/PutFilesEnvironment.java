package vellavex.mdf.filesupport;

import java.util.Map;

/**
 * Simple capsule holding all information needed for putting files.
 *
 */
public class PutFilesEnvironment {

    /**
     * The total is given by the caller and is not derived from toStore.
     */
    private long totalBytes;
    private Map<IMDFResource, FileStoreData> toStore;
    private String commitComment;
    private boolean keepFileId;
    private boolean fromInit;
    
    /**
     * Constructor.
     * @param toStore files to store
     * @param totalBytes total bytes to store
     * @param fromInit <code>true</code> if the call originated from inside model initialization.
     */
    public PutFilesEnvironment(Map<IMDFResource, FileStoreData> toStore, long totalBytes, boolean fromInit)
    {
        this.totalBytes = totalBytes;
        this.toStore = toStore;
        this.fromInit = fromInit;
        // Defaults: the file id is not kept, and the commit comment is empty, never null.
        this.keepFileId = false;
        this.commitComment = "";
    }
    
    public Map<IMDFResource, FileStoreData> getToStore() {
        return toStore;
    }

    public long getTotalBytes() {
        return totalBytes;
    }
    /**
     * Returns the commit comment.
     * @return the commit comment, never <code>null</code>
     */
    public String getCommitComment() {
        return commitComment;
    }
    /**
     * Sets the commit comment. 
     * @param commitComment if <code>null</code>, then no action is performed.
     */
    public void setCommitComment(final String commitComment) {
        // A null comment is ignored, which keeps the getter's promise of never returning null.
        if (commitComment ==null)
            return;
        this.commitComment = commitComment;
    }
    /**
     * Sets the keepFileId flag to the given value.
     * @param keepFileId
     */
    public void setKeepFileId(final boolean keepFileId) {
        this.keepFileId = keepFileId;
    }
    /**
     * Returns the keepFileId flag.
     * @return <code>true</code> if the original file id should be kept, otherwise <code>false</code>.
     */
    public boolean isKeepFileId() {
        return keepFileId;
    }
    
    /**
     * Gets the flag signalling if this commit originated from a model initialization.
     * @return <code>true</code> if model initialization
     */
    public boolean isFromInit() {
        return fromInit;
    }
}
