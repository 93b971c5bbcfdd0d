package com.elvilix.workflow.ui.views;

import com.elvilix.workflow.core.models.Activity;

/**
 * This interface describes the common methods of any viewer that wishes to
 * display updates to an activity during a build process
 * 
 */
public interface IActivityViewer {

	/**
	 * Adds the Activity object to the viewer
	 * 
	 * @param activity
	 */
	public void addActivity(Activity activity);

	/**
	 * Removes the Activity from the viewer
	 * 
	 * @param activity
	 */
	public void removeActivity(Activity activity);

	/**
	 * Updates changes to a Activity with viewer
	 * 
	 * @param activity
	 */
	public void updateActivity(Activity activity);

}
