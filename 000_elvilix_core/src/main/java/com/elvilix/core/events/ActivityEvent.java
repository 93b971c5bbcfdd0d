package com.elvilix.core.events;

import java.util.EventObject;

/**
 * A change of a monitored activity (the source). Types: -1 connection error, 0 new, 1 refresh, 2 update, 4 filter changed.
 */
public class ActivityEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private int eventType;

	public ActivityEvent(Object source, int eventType) {
		super(source);
		this.eventType = eventType;
	}

	public int getEventType() {
		return eventType;
	}
}
