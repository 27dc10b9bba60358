package javax.jmi.model;

import java.util.List;

/**
 * A file extension with its MIME type, shared by the MofFiles that accept it.
 */
public interface FileExtension extends ModelElement
{
    String getExtension();
    void setExtension(String newValue);
    String getMimeType();
    void setMimeType(String newValue);
    /**
     * The other side of MofFile.getFileExtensions: the files that accept this extension.
     */
    List<MofFile> getMofFiles();
}
