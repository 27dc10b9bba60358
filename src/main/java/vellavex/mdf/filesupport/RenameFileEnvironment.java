/*
 * Collects the inputs of a file rename: a MDFFile2 or an MDFFile, plus the old and new values.
 * Instances come only from create(), and every setter returns the same instance, so calls chain,
 * e.g. create().setFile(f).setOldValue(a).setNewValue(b). Any value not set stays null.
 */
package vellavex.mdf.filesupport;

import ru.jallezo.mdf.ext.MDFFile;
import ru.jallezo.mdf.ext.MDFFile2;

/**
 * Contains information for renaming a file.
 */
public class RenameFileEnvironment {

    private MDFFile2 file;
    private MDFFile mdfFile;
    private String oldValue;
    private String newValue;
    
    /**
     * Private, so create() is the only way to obtain an instance.
     */
    private RenameFileEnvironment() {}
    
    public static final RenameFileEnvironment create() {
        return new RenameFileEnvironment();
    }

    /**
     * Fills a field separate from setMDFFile; setting one leaves the other as it was.
     */
    public RenameFileEnvironment setFile(MDFFile2 file) {
        this.file = file;
        return this;
    }
    
    /**
     * Sets the file object whose file is renamed, for file objects of the first file model.
     */
    public RenameFileEnvironment setMDFFile(MDFFile mdfFile) {
        this.mdfFile = mdfFile;
        return this;
    }

    public MDFFile getMDFFile() {
        return mdfFile;
    }
    
    public RenameFileEnvironment setOldValue(String oldValue) {
        this.oldValue = oldValue;
        return this;
    }
    
    public RenameFileEnvironment setNewValue(String newValue) {
        this.newValue = newValue;
        return this;
    }

    public MDFFile2 getFile() {
        return file;
    }

    public String getOldValue() {
        return oldValue;
    }
    
    public String getNewValue() {
        return newValue;
    }
    
}
