/*
 * Method annotation kept at run time, so reflection can read from a proxy method the class that
 * the page's error answer is read into.
 */
package com.talvira.jsinterop;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The class into which the page's error answer of a proxy method is read.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface JSErrorType
{
	Class<?> value();
}
