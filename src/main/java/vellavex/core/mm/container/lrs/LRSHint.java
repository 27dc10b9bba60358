/*
 * Hands out local reuse sequences per context, remembering which LRSPath received which number and
 * which numbers are taken. getOrAssignLRS returns a path's existing number or picks the first free
 * number at or above both the suggestion and the context's counter. forceSetLRS records a number
 * chosen elsewhere and throws if that number is already taken in the context by another path, or
 * while the path has no entry. getEntry only reads.
 */
package vellavex.core.mm.container.lrs;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Assigns local reuse sequences per context and LRS path.
 */
public class LRSHint {

    /*
     * Maps a context to the LRS assigned to each path within that context.
     */
    private final Map<String, Map<LRSPath, Integer>> _pathToLrs = new HashMap<>();
    /**
     * Next candidate number per context; it never decreases.
     */
    private Map<String, Integer> _nextLrs = new HashMap<>();
    /**
     * Every number taken in a context, whether by getOrAssignLRS or by forceSetLRS.
     */
    private final Map<String, Set<Integer>> _usedIDs = new HashMap<>();

    public Optional<Integer> getEntry(LRSPath path, String newContext) {
        Map<LRSPath, Integer> lrsMap = _pathToLrs.get(newContext);
        if (lrsMap == null) {
            return Optional.empty();
        }

        Integer lrs = lrsMap.get(path);

        if (lrs == null) {
            return Optional.empty();
        } else {
            return Optional.of(lrs);
        }
    }

    public int getOrAssignLRS(LRSPath path, int lrsToAssign, String newContext) {
        return _pathToLrs.computeIfAbsent(newContext, key -> new HashMap<>()).computeIfAbsent(path, key -> {
            return calcLRSToUse(lrsToAssign, newContext);
        });
    }

    public void forceSetLRS(int lrs, LRSPath path, String newContext) {
        // Re-setting a path to the number it already holds passes this check.
        if (_usedIDs.containsKey(newContext) &&
                _pathToLrs.containsKey(newContext) &&
                _usedIDs.get(newContext).contains(lrs) &&
                ((_pathToLrs.get(newContext).containsKey(path)
                        && _pathToLrs.get(newContext).get(path) != lrs)
                        || !_pathToLrs.get(newContext).containsKey(path))) {
            throw new InvalidLrsKnowledgeBaseEntry("Detected inconsistant LRS assignments");
        }
        Set<Integer> used = _usedIDs.computeIfAbsent(newContext, (key) -> new HashSet<>());
        if (!used.contains(lrs)) {
            used.add(lrs);
        }
        // computeIfAbsent keeps any existing entry for path, so an already stored number is left
        // unchanged here.
        _pathToLrs.computeIfAbsent(newContext, key -> new HashMap<>()).computeIfAbsent(path, key -> lrs);
    }

    private int calcLRSToUse(int lrsToAssign, String newContext) {
        synchronized(this) {
            Integer nextLRS = _nextLrs.getOrDefault(newContext, 0);
            // Example: counter 0, suggestion 2, and numbers 2 and 3 already taken; the loop tries
            // 2 and 3, returns 4, and stores 5 as the next counter.
            if (lrsToAssign > nextLRS) {
                nextLRS = lrsToAssign;
            }
            int lrsToUse;
            do {
                lrsToUse = nextLRS;
                nextLRS = nextLRS + 1;
            } while (_usedIDs.containsKey(newContext) && _usedIDs.get(newContext).contains(lrsToUse));
            _usedIDs.computeIfAbsent(newContext, key -> new HashSet<>()).add(lrsToUse);
            _nextLrs.put(newContext, nextLRS);
            return lrsToUse;
        }
    }
}
