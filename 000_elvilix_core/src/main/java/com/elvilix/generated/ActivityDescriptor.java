/*
 * Holds an activity type as public fields with read-only getters. toString returns Name, so a list
 * or viewer shows the type by its name.
 */
package com.elvilix.generated;

/**
 * An activity type: its plug-in categories ('|'-separated), command template and form fields.
 */
public class ActivityDescriptor {

	public String Adapter;
	public String Command;
	public String DefaultLabel;
	public int DefaultView;
	public String Name;
	/**
	 * Each entry is one field of the activity's form.
	 */
	public GUIComponent[] GUIComponents;

	public String getName() {
		return Name;
	}

	public String getAdapter() {
		return Adapter;
	}

	public int getDefaultView() {
		return DefaultView;
	}

	public String getCommand() {
		return Command;
	}

	public String getDefaultLabel() {
		return DefaultLabel;
	}

	public GUIComponent[] getGUIComponents() {
		return GUIComponents;
	}

	public String toString() {
		return Name;
	}
}
