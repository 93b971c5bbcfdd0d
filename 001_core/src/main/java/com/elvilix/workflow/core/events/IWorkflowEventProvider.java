package com.elvilix.workflow.core.events;

import com.elvilix.workflow.core.models.WorkflowDataParent;

/**
 * This interface is used to describe objects that are responsible for event notification in the Workflow source.
 */
public interface IWorkflowEventProvider
{

    /**
     * Adds an IWorkflowEventListener object to this provider.
     * @param listener The listener object to register.
     */
    void addWorkflowEventListener(IWorkflowEventListener listener);

    /**
     * Fires an IWorkflowEvent to all registered listeners.
     * @param event the Workflow event to fire
     */
    void fireWorkflowEvent(IWorkflowEvent event);

    /**
     * Creates and fires a Workflow executed event with this object as the provider.
     * @param workflow the executed Workflow
     * @param type the source of the execution for the Workflow
     */
    public void fireWorkflowExecutedEvent(WorkflowDataParent workflow, int type);

    /**
     * Creates and fires a Workflow executed event with this object as the provider.
     * @param workflow the executed Workflow
     * @param type the source of the execution for the Workflow
     * @param executeDate the date that the workflow was executed
     */
    public void fireWorkflowExecutedEvent(WorkflowDataParent workflow, int type, String executeDate);

    /**
     * Removes an IWorkflowEventListener object from this provider.
     * @param listener The listener object to remove.
     */
    void removeWorkflowEventListener(IWorkflowEventListener listener);

}
