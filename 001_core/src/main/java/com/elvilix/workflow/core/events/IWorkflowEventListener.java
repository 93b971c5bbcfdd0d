package com.elvilix.workflow.core.events;

/**
 * This class is used to register objects for notification from any Workflow source.
 */
public interface  IWorkflowEventListener  {
	
	/**
	 * Called when a Workflow event occurs.
	 * @param event The Workflow event that occurred.
	 */
	void workflowEventOccurred(IWorkflowEvent event);
}
