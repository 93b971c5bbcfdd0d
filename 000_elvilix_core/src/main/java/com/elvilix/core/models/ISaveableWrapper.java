package com.elvilix.core.models;

/**
 * A model object that an editor loads, edits and saves.
 */
public interface ISaveableWrapper {

	/**
	 * Loads the object from the server if only its name is known; initModel() then builds its children.
	 */
	public void retrieveKBSObject();

	public void startEdit();

	public void endEdit();
}
