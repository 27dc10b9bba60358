/*
 * Acts as an OSGi component that reads an outermost package back from a serialized cache. It does
 * this by handing the caller's ObjectInputStream to the static reader in MDFOutermostPackageImpl.
 */
package ru.jallezo.mdf.impl;

import com.elredor.generalStore.model.MDFIncorrectSerializationException;

import java.io.IOException;
import java.io.ObjectInputStream;

import org.osgi.service.component.annotations.Component;

import ru.jallezo.mdf.ext.MDFOutermostPackage;

import vi.mdf.nodsl.modeling.internal.serialization.IMDFSerializedCacheReader;

/**
 * See {@link IMDFSerializedCacheReader} for documentation.
 */
@Component
public class MDFSerializedCacheReader implements IMDFSerializedCacheReader
{

    /* (non-Javadoc)
     * @see vi.mdf.nodsl.modeling.internal.serialization.IMDFSerializedCacheReader#readFromSerializedCache(java.io.ObjectInputStream)
     */
    @Override
    public MDFOutermostPackage readFromSerializedCache(ObjectInputStream inputStream) throws ClassNotFoundException,
            MDFIncorrectSerializationException, IOException
    {
        // The stream is not opened or closed here; the caller owns it. Class, serialization and
        // I/O errors pass through unchanged.
        return MDFOutermostPackageImpl.readFromSerializedCache(inputStream);
    }

}
