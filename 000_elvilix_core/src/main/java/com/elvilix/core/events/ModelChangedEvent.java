/*
 * Holds one model change: the node that fired it, a type code, the changed objects and, for
 * property changes, the property name. DataParent uses type 1 for added and 2 for removed
 * children, with a null property.
 */
package com.elvilix.core.events;

public class ModelChangedEvent implements IModelChangedEvent {

	private Object changeProvider;
	private int changeType;
	private Object[] changedObjects;
	private String changedProperty;

	public ModelChangedEvent(Object changeProvider, int changeType, Object[] changedObjects, String changedProperty) {
		this.changeProvider = changeProvider;
		this.changeType = changeType;
		this.changedObjects = changedObjects;
		this.changedProperty = changedProperty;
	}

	public Object getChangeProvider() {
		return changeProvider;
	}

	public Object[] getChangedObjects() {
		return changedObjects;
	}

	public int getChangeType() {
		return changeType;
	}

	public String getChangedProperty() {
		return changedProperty;
	}
}
