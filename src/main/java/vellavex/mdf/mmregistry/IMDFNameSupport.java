/*
 * Reads and writes an object's name, either through the model's built-in name handling or through
 * one given String attribute.
 */
package vellavex.mdf.mmregistry;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFAttributeInfo;

public interface IMDFNameSupport
{
    IMDFNameSupport TAG_BASED = new IMDFNameSupport()
    {
        @Override
        public String getName(final MDFObject object)
        {
            return object.mdfGetName();
        }

        @Override
        public void setName(final MDFObject object, final String newName)
        {
            final MDFAttributeInfo nameAttribute = object.mdfGetClass().mdfGetNameAttribute();

            // Classes without a name attribute make setName a no-op.
            if (nameAttribute != null)
            {
                nameAttribute.setValue(object, newName);
            }
        }
    };

    static IMDFNameSupport forAttribute(final MDFAttributeInfo nameAttribute)
    {
        // Only String-typed attributes are accepted, since getName casts the attribute value to
        // String.
        if (nameAttribute.getFeatureType() != String.class)
        {
            throw new IllegalArgumentException();
        }

        return new IMDFNameSupport()
        {
            @Override public String getName(final MDFObject object)
            {
                if (isInstance(object))
                {
                    return (String)nameAttribute.getValue(object);
                }

                return null;
            }

            @Override public void setName(final MDFObject object, final String newName)
            {
                if (isInstance(object))
                {
                    nameAttribute.setValue(object, newName);
                }
            }

            private boolean isInstance(final MDFObject object)
            {
                // Identity comparison: an object whose class resolves the same attribute name to a
                // different attribute is not an instance, so getName returns null and setName does
                // nothing for it.
                if (object.mdfGetClass().mdfGetFeatureInfoIfFeatureExists(nameAttribute.getName()) == nameAttribute)
                {
                    return true;
                }
                return false;
            }
        };
    }

    String getName(MDFObject object);

    void setName(MDFObject object, String newName);
}
