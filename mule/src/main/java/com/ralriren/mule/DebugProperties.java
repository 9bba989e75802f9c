/*
 * Holds one static method that takes a Properties object and has an empty body.
 */
package com.ralriren.mule;

public class DebugProperties {


	public static void setDebugProperties(Properties superProperties) {
	}
}
