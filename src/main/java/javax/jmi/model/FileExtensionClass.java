/*
 * Factory for FileExtension instances; the full overload takes the extension and its MIME type.
 */
package javax.jmi.model;

import javax.jmi.reflect.RefClass;

/**
 * Class proxy for FileExtension.
 */
public interface FileExtensionClass extends RefClass
{
    FileExtension createFileExtension();

    FileExtension createFileExtension(String name, String annotation, String extension, String mimeType);
}
