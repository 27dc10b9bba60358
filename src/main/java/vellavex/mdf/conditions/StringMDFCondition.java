/*
 * Accepts a string attribute whose length lies between a minimum and a maximum fixed at
 * construction, both inclusive. A null value passes only when the inherited not-set flag allows
 * it.
 */
package vellavex.mdf.conditions;

import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFAttributeInfo;

import vi.mdf.nodsl.base.ReferencedByCodeGenerator;
import vi.mdf.nodsl.modeling.conditions.MDFConditionSeverity;

@ReferencedByCodeGenerator(since = "?")
public class StringMDFCondition extends AbstractMDFCondition
{
    private final int _minLength;
    private final int _maxLength;
    
    @ReferencedByCodeGenerator(since = "?")
    public StringMDFCondition(MDFConditionSeverity severity, Class<? extends MDFClass<? extends MDFObject>> mdfClass, MDFAttributeInfo info, int minLength, int maxLength, boolean notSet, String nlsKey)
    {
        super(severity, mdfClass, info, notSet, nlsKey);
        _minLength = minLength;
        _maxLength = maxLength;
    }
    
    @Override
    @ReferencedByCodeGenerator(since = "?")
    public boolean validate(MDFObject mdfObject, String attributeValue)
    {
        if(attributeValue == null)
        {
            return isNotSetAllowed();
        }
        
        final int length = attributeValue.length();
        // Length counts UTF-16 chars. With min 2 and max 5, "ab" and "abcde" pass, while "a" and
        // "abcdef" fail. If the minimum is larger than the maximum, no non-null string can pass.
        if(length < _minLength || length > _maxLength)
        {
            return false;
        }
        return true;
    }

}
