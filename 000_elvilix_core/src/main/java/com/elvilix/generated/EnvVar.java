package com.elvilix.generated;

/**
 * An environment variable of a workflow, machine or activity. Type is "Set", "Unset" or "Run".
 */
public class EnvVar {

	public String Key;
	public String Value;
	public String Type;

	public String getKey() {
		return Key;
	}

	public void setKey(String key) {
		Key = key;
	}

	public String getValue() {
		return Value;
	}

	public void setValue(String value) {
		Value = value;
	}

	public String getType() {
		return Type;
	}

	public void setType(String type) {
		Type = type;
	}
}
