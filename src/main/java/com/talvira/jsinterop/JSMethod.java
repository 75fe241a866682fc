/*
 * Method annotation kept at run time and read by reflection when a proxy method is invoked; async
 * defaults to false, so a call is synchronous unless marked, and cbValue defaults to true.
 */
package com.talvira.jsinterop;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * How a proxy method is called in JavaScript: its name there, whether the result comes through
 * the callbacks (async), and what the success callback returns to the page (cbValue).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface JSMethod
{
	String name();

	boolean async() default false;

	boolean cbValue() default true;
}
