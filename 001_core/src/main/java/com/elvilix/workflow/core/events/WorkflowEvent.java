package com.elvilix.workflow.core.events;

import com.elvilix.workflow.core.models.WorkflowDataParent;

/**
 * This class defines a Workflow event.
 */
public class WorkflowEvent implements IWorkflowEvent
{

    /**
     * Expected to be one of the IWorkflowEvent constants. It is not checked, so any int is
     * accepted.
     */
    final int type;

    final WorkflowDataParent workflowObject;

    final IWorkflowEventProvider provider;

    final String message;

    final String executeDate;

    /**
     *
     * @param provider
     * @param workflowObject
     * @param type
     */
    public WorkflowEvent(IWorkflowEventProvider provider, WorkflowDataParent workflowObject, int type)
    {
        // Message and execute date are left null in this form, so getMessage and getExecuteDate
        // may return null.
        this(provider, workflowObject, type, null, null);
    }

    /**
     *
     * @param provider
     * @param workflowObject
     * @param type
     * @param message
     */
    public WorkflowEvent(IWorkflowEventProvider provider, WorkflowDataParent workflowObject, int type, String message)
    {
        this(provider, workflowObject, type, message, null);
    }

    /**
     * Constructs an WorkflowEvent with the specified type.
     * @param provider The IWorkflowEventProvider that fired this event.
     * @param workflowObject The Workflow object of this event.
     * @param type The event type.
     * @param message
     * @param executeDate
     */
    public WorkflowEvent(IWorkflowEventProvider provider, WorkflowDataParent workflowObject, int type, String message,
            String executeDate)
    {
        // All fields are final, so an event cannot change after it is fired. The workflow object
        // is shared by reference, not copied.
        this.type = type;
        this.workflowObject = workflowObject;
        this.provider = provider;
        this.message = message;
        this.executeDate = executeDate;
    }

    public int getEventType()
    {
        return type;
    }

    public WorkflowDataParent getWorkflowEventObject()
    {
        return workflowObject;
    }

    public IWorkflowEventProvider getWorkflowEventProvider()
    {
        return provider;
    }

    public String getMessage()
    {
        return message;
    }

    public String getExecuteDate()
    {
        return executeDate;
    }
}
