/*
 * Describes one field of an activity type's form as public fields with accessors.
 */
package com.elvilix.generated;

/**
 * A form field of an activity type's command editor.
 */
public class GUIComponent {

	public boolean editable;
	public String label;
	public String replacePattern;
	public boolean required;
	public int type;
	/**
	 * An array, so a field can carry several values, such as the choices of a list.
	 */
	public String[] value;

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * The text in the command template that the field's value is meant to replace.
	 */
	public String getReplacePattern() {
		return replacePattern;
	}

	public void setReplacePattern(String replacePattern) {
		this.replacePattern = replacePattern;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String[] getValue() {
		return value;
	}

	public void setValue(String[] value) {
		this.value = value;
	}

	public boolean isEditable() {
		return editable;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	public boolean isRequired() {
		return required;
	}
}
