package javax.jmi.model;

import java.util.List;

/**
 * A class whose instances are files; it knows the file extensions it accepts.
 */
public interface MofFile extends MofClass
{
    /**
     * Each extension also lists this file in FileExtension.getMofFiles.
     */
    List<FileExtension> getFileExtensions();
}
