/*
 * Turns a cache file path into a short label of its last four name elements joined by hyphens, or
 * the constant "unknown".
 */
package ru.jallezo.mdf.impl.modelcache.util;

import java.nio.file.Path;
import java.util.List;
import java.util.StringJoiner;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

public class ModelCacheFileUtil
{
    public static final String UNKNOWN_CACHE_FILE_INFORMATION = "unknown";

    private ModelCacheFileUtil()
    {
        // EMPTY
    }

    public static String getReadableCacheFileInformation(Path pathOfCacheFile)
    {
        // number of trailing path elements joined into the readable information
        int relevantEndingPathElements = 4;
        if (pathOfCacheFile != null)
        {
            // Path iteration yields name elements without the root, so /a/b/1/2/3/cache.bin gives
            // six elements and the label 1-2-3-cache.bin.
            final List<Path> versionNumbersAndFile = StreamSupport.stream(pathOfCacheFile.spliterator(), false).collect(Collectors.toList());
            final int pathSize = versionNumbersAndFile.size();
            // A null path or a path with fewer than four elements falls through to the unknown
            // label.
            if (pathSize >= relevantEndingPathElements)
            {
                final StringJoiner joiner = new StringJoiner("-");
                versionNumbersAndFile.subList(pathSize - relevantEndingPathElements, pathSize).stream().forEach(part -> joiner.add(part.toString()));
                return joiner.toString();
            }
        }
        return UNKNOWN_CACHE_FILE_INFORMATION;
    }
}
