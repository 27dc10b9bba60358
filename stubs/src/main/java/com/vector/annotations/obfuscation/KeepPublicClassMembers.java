/*
 * Stand-in for the maker's outside library com.vector.annotations (obfuscation markers); not the
 * original code. A plain annotation that the build keeps in the class files.
 */
package com.vector.annotations.obfuscation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a type whose public members an obfuscator must keep under their names.
 */
@Documented
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface KeepPublicClassMembers
{
}
