package vellavex.mdf.filesupport;

import ru.jallezo.mdf.ext.MDFFile;

/**
 * A simple struct like class containing some information for attaching a file.
 *
 */
public class MDFFileAttachParamter
{
    /**
     * Holds the name of the file chosen for attaching. It is stored as given and is not checked.
     */
    private String nameOfFileToAttach;
    private MDFFile _mdfFile;
    /**
     * Defaults to true, so the two-argument constructor copies the file instead of linking it.
     */
    private boolean copyFile = true;

    /**
     * Constructor which will copy the file
     * @param nameOfFileToAttach name of the file
     * @param file the file to attach to
     */
    public MDFFileAttachParamter(String nameOfFileToAttach, MDFFile file)
    {
        this.nameOfFileToAttach = nameOfFileToAttach;
        this._mdfFile = file;
    }

    /**
     * Constructor.
     * @param nameOfFileToAttach name of the file
     * @param file the file to attach to
     * @param copyFile <code>true</code> to copy the file
     */
    public MDFFileAttachParamter(String nameOfFileToAttach, MDFFile file, boolean copyFile)
    {
        this.nameOfFileToAttach = nameOfFileToAttach;
        this._mdfFile = file;
        this.copyFile = copyFile;
    }

    public String getNameOfFileToAttach()
    {
        return nameOfFileToAttach;
    }

    public MDFFile getMdfFile()
    {
        return _mdfFile;
    }

    public boolean getCopyFile()
    {
        return this.copyFile;
    }


}
