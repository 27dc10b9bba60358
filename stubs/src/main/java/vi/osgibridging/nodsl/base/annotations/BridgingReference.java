/*
 * Stand-in for the maker's outside library vi.osgibridging (access to OSGi services from plain
 * objects); not the original code.
 */
package vi.osgibridging.nodsl.base.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field of type {@link vi.osgibridging.nodsl.base.IServiceBridgingReference} that
 * {@link vi.osgibridging.nodsl.base.facade.ServiceBridging#bind} fills.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface BridgingReference
{
}
