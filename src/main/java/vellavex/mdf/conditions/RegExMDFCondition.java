/*
 * Checks an attribute value against a regular expression that is compiled once, when the condition
 * is built. A null string passes only when the inherited not-set flag allows it. Each numeric
 * overload turns its number into `String.valueOf` text and passes that text to the string check,
 * so the pattern has to match that exact text.
 */
package vellavex.mdf.conditions;

import java.util.regex.Pattern;

import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.impl.MDFAttributeInfo;

import vi.mdf.nodsl.base.ReferencedByCodeGenerator;
import vi.mdf.nodsl.modeling.conditions.MDFConditionSeverity;

@ReferencedByCodeGenerator(since = "?")
public class RegExMDFCondition extends AbstractMDFCondition
{
    private Pattern _pattern;

    @ReferencedByCodeGenerator(since = "?")
    public RegExMDFCondition(MDFConditionSeverity severity, Class<? extends MDFClass<? extends MDFObject>> mdfClass, MDFAttributeInfo attributeInfo, boolean notSet, String regEx, String nlsKey)
    {
        super(severity, mdfClass, attributeInfo, notSet, nlsKey);
        // `Pattern.compile` throws `PatternSyntaxException` on a malformed expression, so a bad
        // `regEx` fails when the condition is constructed rather than on each validation.
        _pattern = Pattern.compile(regEx);
    }
    
    @Override
    @ReferencedByCodeGenerator(since = "?")
    public boolean validate(MDFObject mdfObject, String attributeValue)
    {
        if(attributeValue == null)
        {
            return isNotSetAllowed();
        }
        else
        {
            // `matches()` needs the whole value to match, not just a part of it: the pattern
            // `[a-z]+` accepts "abc" but rejects "ab1".
            return _pattern.matcher(attributeValue).matches();
        }
    }

    @Override
    public boolean validate(MDFObject mdfObject, double attributeValue)
    {
        // Double text always has a fractional part: 5.0 becomes "5.0", so a digits-only pattern
        // such as `\d+` rejects it. A primitive can never be null, so the not-set branch is never
        // reached from here.
        return validate(mdfObject, String.valueOf(attributeValue));
    }

    @Override
    public boolean validate(MDFObject mdfObject, float attributeValue)
    {
        return validate(mdfObject, String.valueOf(attributeValue));
    }

    @Override
    @ReferencedByCodeGenerator(since = "?")
    public boolean validate(MDFObject mdfObject, int attributeValue)
    {
        return validate(mdfObject, String.valueOf(attributeValue));
    }

    @Override
    public boolean validate(MDFObject mdfObject, long attributeValue)
    {
        return validate(mdfObject, String.valueOf(attributeValue));
    }

    @Override
    public boolean validate(MDFObject mdfObject, short attributeValue)
    {
        return validate(mdfObject, String.valueOf(attributeValue));
    }
}
