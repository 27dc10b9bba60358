/*
 * Proxy for obtaining Tag objects, either bare or with name, annotation, tag id and values.
 */
package javax.jmi.model;

import java.util.List;
import javax.jmi.reflect.RefClass;

/**
 * Class proxy for Tag.
 */
public interface TagClass extends RefClass
{
    Tag createTag();

    Tag createTag(String name, String annotation, String tagId, List values);
}
