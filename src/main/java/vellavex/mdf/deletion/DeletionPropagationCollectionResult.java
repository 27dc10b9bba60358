package vellavex.mdf.deletion;

import java.util.LinkedHashSet;
import java.util.Set;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * A Container class to encapsulate all objects that can/cannot be deleted, when the an new objects is deleted.
 */
public class DeletionPropagationCollectionResult {

    private Set<MDFObject> deletableElements = new LinkedHashSet<MDFObject>();
    /**
     * These are objects that block deletion due to missing write access, together with the objects
     * collected before that point.
     */
    private Set<MDFObject> authorityProtectedElements = new LinkedHashSet<MDFObject>();

    public Set<MDFObject> getDeletableElements() {
        return deletableElements;
    }

    public Set<MDFObject> getAuthorityProtectedElements() {
        return authorityProtectedElements;
    }

}
