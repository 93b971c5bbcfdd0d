/*
 * Broadcasts workflow events to registered listeners and exposes the most recently constructed
 * manager through a static accessor. Listeners are kept in a lazily created synchronized list that
 * is dropped once it empties. Each fire call wraps its arguments in a WorkflowEvent whose source
 * is this manager, then notifies every listener in registration order.
 */
package com.elvilix.workflow.core;

import com.elvilix.workflow.core.events.IWorkflowEvent;
import com.elvilix.workflow.core.events.IWorkflowEventListener;
import com.elvilix.workflow.core.events.IWorkflowEventProvider;
import com.elvilix.workflow.core.events.WorkflowEvent;
import com.elvilix.workflow.core.models.WorkflowDataParent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WorkflowExecutionManager implements IWorkflowEventProvider {

    static WorkflowExecutionManager WORKFLOW_EXECUTION_MGR = null;
    private List listeners;


    /**
     * Every construction overwrites WORKFLOW_EXECUTION_MGR, so getInstance returns null before the
     * first manager exists and the latest one afterwards.
     */
    public WorkflowExecutionManager() {

        WORKFLOW_EXECUTION_MGR = this;
    }

    public static WorkflowExecutionManager getInstance() {

        return WORKFLOW_EXECUTION_MGR;

    }

    @Override
	public void addWorkflowEventListener (IWorkflowEventListener listener) {
        if (listeners == null)
        {
            listeners = Collections.synchronizedList(new ArrayList());
        }
        // Duplicates are not checked, so a listener added twice is notified twice, and each remove
        // takes out only one occurrence.
        listeners.add(listener);
    }


    @Override
	public void removeWorkflowEventListener (IWorkflowEventListener listener) {
        if (listeners != null)
        {
            listeners.remove(listener);
        }
        // Resetting the list to null lets fireWorkflowEvent return early, and the next add creates
        // a fresh list.
        if (listeners != null && listeners.size() <= 0) {
            listeners = null;
        }
    }


    @Override
	public void fireWorkflowEvent(IWorkflowEvent event) {
        if (listeners == null) {
            return;
        }

        // Notify on a copy so listeners can add or remove listeners while being notified
        IWorkflowEventListener[] list = (IWorkflowEventListener[]) listeners.toArray(new IWorkflowEventListener[listeners.size()]);

        for (int i = 0; i < list.length; i++)
        {
            IWorkflowEventListener listener = list[i];
            listener.workflowEventOccurred(event);
        }
    }


    @Override
	public void fireWorkflowExecutedEvent(WorkflowDataParent workflowObject, int type) {
        fireWorkflowEvent(new WorkflowEvent(this, workflowObject, type));
    }


    @Override
	public void fireWorkflowExecutedEvent(WorkflowDataParent workflowObject, int type, String date) {
        fireWorkflowEvent(new WorkflowEvent(this, workflowObject, type, null, date));
    }
}
