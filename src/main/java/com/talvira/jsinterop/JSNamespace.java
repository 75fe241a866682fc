/*
 * Type annotation kept at run time that prefixes a proxy interface's method names in JavaScript;
 * in the tests, the add method of namespace Test is called as "Test.add".
 */
package com.talvira.jsinterop;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The JavaScript namespace of a proxy interface; without it the interface's full name is used.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface JSNamespace
{
	String value();
}
