/*
 * Stand-in for the LSPosed framework (libxposed API 100): a small replacement of the library that
 * LSPosed hands to modules, written for running this project off a phone. Not the real library.
 */
package io.github.libxposed.api.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface BeforeInvocation {
}
