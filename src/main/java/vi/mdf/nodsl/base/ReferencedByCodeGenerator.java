package vi.mdf.nodsl.base;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a type or member that generated metamodel code refers to: it must keep its name and
 * signature. since names the version from which the generator uses it, deprecatedSince the version
 * from which new generated code no longer does.
 */
@Documented
@Retention(RetentionPolicy.CLASS)
@Target({ ElementType.TYPE, ElementType.METHOD, ElementType.CONSTRUCTOR, ElementType.FIELD })
public @interface ReferencedByCodeGenerator
{
	// Retention CLASS keeps the mark in class files for tools, but reflection at run time does not
	// see it.
	String since();

	String deprecatedSince() default "";
}
