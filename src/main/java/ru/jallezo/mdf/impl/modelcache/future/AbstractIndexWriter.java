/*
 * Contract for index writers: writeIndex builds the whole file for ids up to maxArtifactId, while
 * writeDeltaIndex updates it only for changed and deleted artifacts.
 */
package ru.jallezo.mdf.impl.modelcache.future;

import java.io.IOException;
import java.util.Collection;

import ru.jallezo.mdf.ext.MDFObject;

public abstract class AbstractIndexWriter<T extends AbstractIndex>
{
    public abstract void writeIndex(AbstractIndex index, int maxArtifactId) throws IOException;

    public abstract void writeDeltaIndex(AbstractIndex index, Collection<MDFObject> changedArtifacts, Collection<String> deletedArtifacts) throws IOException;
}
