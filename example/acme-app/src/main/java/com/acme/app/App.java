/*
 * Prints a greeting for the first argument, or for "world" if there is none.
 */
package com.acme.app;

import com.acme.util.Greeting;

public class App
{
	public static void main(String[] args)
	{
		System.out.println(Greeting.greet(args.length > 0 ? args[0] : "world"));
	}
}
