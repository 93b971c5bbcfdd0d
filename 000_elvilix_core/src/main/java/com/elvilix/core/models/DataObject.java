package com.elvilix.core.models;

/**
 * A node of the model tree.
 */
public interface DataObject {

	public String getName();

	public Object[] getChildren();
}
