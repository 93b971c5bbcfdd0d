/*
 * Receives ActivityEvent notices about changes to monitored activities.
 */
package com.elvilix.core.events;

import java.util.EventListener;

public interface IActivityEventListener extends EventListener {

	public void activityEventOccurred(ActivityEvent event);
}
