package com.elvilix.workflow.core.events;

import com.elvilix.workflow.core.models.WorkflowDataParent;

/**
 * This interface is used to describe objects that are responsible for event notification in the Workflow source.
 */
public interface IWorkflowEvent
{

    /** Event Type used to indicate when a Workflow is executed */
    int EXECUTE_WORKFLOW = 0;

    /** Event Type used to indicate <b>when a Execution Machine is executing the Workflow</b> */
    int EXECUTE_WORKFLOW_MACHINE = 1;

    /**
     * Returns the provider that generated the event
     * @return the provider that generated the event
     */
    public IWorkflowEventProvider getWorkflowEventProvider();

    /**
     * Returns a reference to the object that executed the Workflow
     * @return a reference to the object that generated the event
     */
    public WorkflowDataParent getWorkflowEventObject();

    /**
     * Returns the type of this event
     * @return the type of this event
     */
    public int getEventType();

    /**
     * Returns the message for this event.
     * @return the message for this event.
     */
    public String getMessage();

    /**
     * @return the date that the workflow was executed
     */
    public String getExecuteDate();

}
