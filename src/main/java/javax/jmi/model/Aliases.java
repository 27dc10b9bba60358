/*
 * Association proxy for import links, queried from either end.
 */
package javax.jmi.model;

import java.util.Collection;
import javax.jmi.reflect.RefAssociation;

/**
 * Links an import to the namespace it imports.
 */
public interface Aliases extends RefAssociation
{
    boolean exists(Import importer, Namespace imported);

    Collection getImporter(Namespace imported);

    /**
     * An import has one imported namespace, while a namespace may have many importers.
     */
    Namespace getImported(Import importer);

    void add(Import importer, Namespace imported);

    void remove(Import importer, Namespace imported);
}
