/*
 * Value key pairing a list of sequence numbers with a list of context type IDs. The constructor
 * copies both lists, so later changes to the caller's lists leave the hash and equality unchanged
 * while the object is used as a map key.
 */
package vellavex.core.mm.container.lrs;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Represents an LRS path.
 */
public class LRSPath {
    private final List<Integer> _path;

    private final List<String> _contextPath;

    /**
     * Constructor.
     * 
     * @param path
     * @param contextPath
     */
    public LRSPath(List<Integer> path, List<String> contextPath) {
        _path = new ArrayList<>(path);
        _contextPath = new ArrayList<>(contextPath);
    }

    @Override
    public int hashCode() {
        return Objects.hash(_contextPath, _path);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        LRSPath other = (LRSPath) obj;
        // Equal only when both lists match element by element and in order.
        if (Objects.equals(_contextPath, other._contextPath) && Objects.equals(_path, other._path))
            return true;
        return false;
    }
}
