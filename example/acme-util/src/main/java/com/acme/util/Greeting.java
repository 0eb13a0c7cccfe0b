/*
 * Builds the text "Hello, <name>!" for the given name.
 */
package com.acme.util;

public class Greeting
{
	public static String greet(String name)
	{
		return "Hello, " + name + "!";
	}
}
