package com.elvilix.workflow.ui.views;

import com.elvilix.integration.BuildMessageConstants;
import com.elvilix.workflow.core.ActivityMgr;
import com.elvilix.workflow.core.WorkflowDataManager;
import com.elvilix.workflow.core.models.Activity;

import java.util.Vector;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;

/**
 * Supplies table rows from the shared ActivityMgr. refresh() may be called off the UI thread; the
 * viewer work is posted to the display.
 */
public class ExampleContentProvider extends Thread implements
		IStructuredContentProvider, BuildMessageConstants {

	private boolean paused;

	private TableViewer tableViewer;

	private ActivityMgr actManager;

	public ExampleContentProvider(TableViewer tableViewer) {
		this.tableViewer = tableViewer;
		this.actManager = WorkflowDataManager.getInstance().getActivityMgr();
		
	}
	
	public ActivityMgr getActManager() {
		return actManager;
	}
	
	/**
	 * Sets the table viewers input as what's in Activity Mgr
	 */
	public void setInput() {
		
		// The manager may still be null if none existed when this provider was built, so it is
		// fetched again here.
		if (this.actManager == null) {
			this.actManager = WorkflowDataManager.getInstance().getActivityMgr();
		}
		
		tableViewer.setInput(actManager.getActivities());
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.IContentProvider#inputChanged(Viewer, Object, Object)
	 */
	public void inputChanged(Viewer v, Object oldInput, Object newInput) {

	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.IContentProvider#dispose()
	 */
	public void dispose() {

	}

	/**
	 * Gets the Activities from the ActivityMgr
	 */
	public Object[] getElements(Object parent) {
		
		Vector<Activity> activities = this.actManager.getActivities();
		// A null activity list is passed on as null, not as an empty array.
		if (activities==null)  {
		    return null;	
		}
		
		return activities.toArray();
	}
	
	/**
	 * Removes all Activities from the Activity Manager.
	 */
	public void removeAll () {
		// With the table disposed this returns before touching the manager, so the activities are
		// left in place.
		if (tableViewer.getTable().isDisposed()) {
			return;
		}
		
		this.actManager.removeAll();
		
		this.actManager.clearWF();
		
		// The input is reset after both clears, so the table shows the emptied list.
		tableViewer.setInput(this.actManager.getActivities());
		
	}


	
   /**
    * paused refers to the wrapping content provider object in the Monitor UI
    * set to true when the users wants to pause the results
    */
	public boolean isPaused() {
		return paused;
	}

	public void setPaused(boolean paused) {
		this.paused = paused;
	}

	
	public void refresh() {

		// While paused, no refresh is queued. HasActivityChanged is checked on the calling thread,
		// before posting.
		if (tableViewer.getTable().isDisposed() || paused) {
			return;
		} else if (this.actManager.HasActivityChanged()) {
			tableViewer.getTable().getDisplay().asyncExec(
					new Runnable() {
						public void run() {
							
							// clear any selection before refreshing
							int[] sellist = tableViewer.getTable().getSelectionIndices();
							if (sellist.length > 0) {
								tableViewer.getTable().deselect(sellist);
							}
							tableViewer.refresh(true);
							
						}
					});

		}
	}



	public void removeActivity(Activity next) {
		this.actManager.removeActivity(next);
		
	}
	
}
