/*
 * Supplies a fixed owner list; every call returns the same array.
 */
package com.elvilix.workflow.ui.views;

public class ExampleTaskList {

	private final String[] OWNERS_ARRAY = { "?", "Nancy", "Larry", "Joe" };

	public String[] getOwners() {
		return OWNERS_ARRAY;
	}
}
