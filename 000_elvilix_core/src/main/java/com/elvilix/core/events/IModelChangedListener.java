/*
 * Receives model changes fired on a DataParent or on any node below it.
 */
package com.elvilix.core.events;

public interface IModelChangedListener {

	public void modelChanged(IModelChangedEvent event);
}
