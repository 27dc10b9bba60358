/*
 * Links context UUID mappings, stored in contextMappings.ser under the given directory, with the
 * outermost package. Reading and writing go through the base class, and each mapping that is read
 * in is registered as a context UUID replacement through handleMapping.
 */
package ru.jallezo.mdf.impl.modelcache.persistence.file;

import vellavex.utilities.Pair;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import vi.mdf.nodsl.modeling.internal.IInternalMDFOutermostPackage;
import vi.mdf.nodsl.modeling.internal.modelcache.IContextMappingHandler;

public class ContextMappingHandler extends AbstractMappingHandler implements IContextMappingHandler 
{

    private IInternalMDFOutermostPackage _outermost;

    public ContextMappingHandler(Path file, IInternalMDFOutermostPackage outermost) {
        // The fixed file name is resolved against the path, so the path is treated as a directory.
        super(file.resolve("contextMappings.ser"));
        _outermost = outermost;
    }

    protected void handleMapping(String replacementMapping, String originalContextId) 
    {
        // The argument order is reversed here: the original context id comes first, then its
        // replacement.
        _outermost.addContextUUIDReplacementFor(originalContextId, replacementMapping);
    }

    /**
     * Copies every map entry into a key/value pair without filtering, so every entry counts as
     * relevant.
     */
    protected List<Pair<String, String>> getRelevantEntries(@SuppressWarnings("exports") Map<String, String> contextMapping) {
        List<Pair<String, String>> result = new ArrayList<>();
        for (Map.Entry<String, String> entry : contextMapping.entrySet()) {
            result.add(new Pair<>(entry.getKey(), entry.getValue()));
        }
        return result;
    }

    @Override
    public void readContextMappings() {
        readMapping();
    }

    @Override
    public void writeDeltaContextMappings(@SuppressWarnings("exports") Map<String, String> deltaContextMapping) throws IOException 
    {
        writeDeltaMappings(deltaContextMapping);
    }

    public void streamAllContextMappings(@SuppressWarnings("exports") OutputStream outStream) {
        streamAllMappings(outStream);
    }


}
