package com.elvilix.core.events;

/**
 * A change of a model object. Types: -2 end edit, -1 start edit, 0 property changed, 1 children inserted,
 * 2 children removed, 3 saved, 4 deleted, 5 restored, 6 children reordered.
 */
public interface IModelChangedEvent {

	/**
	 * The model object the event was fired on.
	 */
	public Object getChangeProvider();

	public Object[] getChangedObjects();

	/**
	 * One of the type codes above, from -2 (end edit) to 6 (children reordered).
	 */
	public int getChangeType();

	/**
	 * The changed property (type 0), else null or "".
	 */
	public String getChangedProperty();
}
