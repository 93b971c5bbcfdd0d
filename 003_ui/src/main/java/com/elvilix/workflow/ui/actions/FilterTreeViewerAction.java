/*
 * Toolbar action that attaches or detaches a viewer filter on a workflow tree. A
 * WorkflowGlobalFilter is first edited in a dialog. After OK it stays attached to the viewer, and
 * an activity event is fired after the refresh. Any other filter is toggled on each click, and the
 * action's checked state records whether it is attached.
 */
package com.elvilix.workflow.ui.actions;

import com.elvilix.core.SessionManager;
import com.elvilix.core.events.ActivityEvent;
import com.elvilix.core.ui.UIUtils;
import com.elvilix.core.ui.controls.OMTreeViewer;
import com.elvilix.workflow.core.WorkflowDataManager;
import com.elvilix.workflow.core.models.Activity;
import com.elvilix.workflow.ui.dialogs.FilterWorkflowDialog;
import com.elvilix.workflow.ui.filters.WorkflowGlobalFilter;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.actions.ActionFactory;

public class FilterTreeViewerAction extends Action implements ISelectionListener, ActionFactory.IWorkbenchAction {

	/**
	 * The ID of the action.
	 */
	public static final String ID = "com.elvilix.workflow.ui.actions.filterAction";
	
	private OMTreeViewer viewer;
	private ViewerFilter filter;
	String imageKey;
	
	public FilterTreeViewerAction(OMTreeViewer viewer, ViewerFilter filter, String imageKey, String filterType) {
		super();
		setToolTipText("Filter the tree based on " + filterType);
		// The same image descriptor is used for the normal, disabled and hover states, so the
		// button looks the same in all three.
		setImageDescriptor(SessionManager.getImageDescriptor(imageKey));
		setDisabledImageDescriptor(SessionManager.getImageDescriptor(imageKey));
		setHoverImageDescriptor(SessionManager.getImageDescriptor(imageKey));	
		
		this.viewer = viewer;
		this.filter = filter;
		this.imageKey = imageKey;
	}
	
	public void run() {
		if(filter instanceof WorkflowGlobalFilter)
		{
			FilterWorkflowDialog fd = new FilterWorkflowDialog((WorkflowGlobalFilter)filter, UIUtils.getActiveWorkbenchWindow().getShell() );
			int code = fd.open();
			if(code == Window.OK)
			{
				// After the first OK the filter stays attached, so reopening the dialog only
				// changes its settings; this check keeps it from being added a second time.
				if (!viewer.containsFilter(filter)) 
					viewer.addFilter(filter);
				
				viewer.refresh(true, false);
				// After the refresh, a new empty Activity is wrapped in an event of type 4 and
				// broadcast through WorkflowDataManager.
				Activity activity = new Activity();
				ActivityEvent actEvt = new ActivityEvent(activity, 4);
				WorkflowDataManager.getInstance().fireActivityEvent(actEvt);
			}
		}
		else
		{
			// Either sign that the filter is active (attached to the viewer, or the action
			// checked) makes this click remove it and uncheck the action; it is added only when
			// both are off.
			if (viewer.containsFilter(filter) || isChecked()) {
				viewer.removeFilter(filter);
				setChecked(false);
			}else if (!viewer.containsFilter(filter) || !isChecked()) {
				viewer.addFilter(filter);
				setChecked(true);
			}
		}
	}
	
	public void selectionChanged(IWorkbenchPart part, ISelection incoming) {
	}
	
	public void dispose() {
	}

}
