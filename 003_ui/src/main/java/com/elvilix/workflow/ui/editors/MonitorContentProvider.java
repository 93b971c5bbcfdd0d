/*
 * Keeps a Vector of activities as the table's model and mirrors each add, remove and update into
 * the table viewer. Viewer calls are skipped once the table widget is disposed, but the vector is
 * still changed. getElements returns the vector's current contents, so a full refresh shows the
 * same list that the incremental calls built.
 */
package com.elvilix.workflow.ui.editors;

import com.elvilix.workflow.core.models.Activity;
import com.elvilix.workflow.ui.views.IActivityViewer;

import java.util.Vector;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;

public class MonitorContentProvider implements IStructuredContentProvider, IActivityViewer {

	Vector activities = new Vector();
	private TableViewer tableViewer;

	public MonitorContentProvider(TableViewer tableViewer) {
		this.tableViewer = tableViewer;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.IContentProvider#inputChanged(org.eclipse.jface.viewers.Viewer, 
	 * java.lang.Object, java.lang.Object)
	 */
	public void inputChanged(Viewer v, Object oldInput, Object newInput) {
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.IContentProvider#dispose()
	 */
	public void dispose() {
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.IStructuredContentProvider#getElements(java.lang.Object)
	 */
	public Object[] getElements(Object parent) {
		return activities.toArray();
	}

	/* (non-Javadoc)
	 * @see com.elvilix.workflow.ui.views.IActivityViewer#addActivity(com.elvilix.workflow.core.models.Activity)
	 */
	public void addActivity(Activity activity) {
		// contains uses equals, so an activity already present is not added twice; it is only
		// updated, which makes re-adding act as a refresh.
		if (!(activities.contains(activity))) {
			activities.add(activity);
			if (!tableViewer.getTable().isDisposed()) {
				tableViewer.add(activity);
			}
		}
		// Runs for both new and existing activities, so the row shows the activity's latest state.
		if (!tableViewer.getTable().isDisposed()) {
			tableViewer.update(activity, null);
		}
	}

	/* (non-Javadoc)
	 * @see com.elvilix.workflow.ui.views.IActivityViewer#removeActivity(com.elvilix.workflow.core.models.Activity)
	 */
	public void removeActivity(Activity activity) {
		activities.remove(activity);
		if (!tableViewer.getTable().isDisposed()) {
			tableViewer.remove(activity);
		}
	}

	/* (non-Javadoc)
	 * @see com.elvilix.workflow.ui.views.IActivityViewer#updateActivity(com.elvilix.workflow.core.models.Activity)
	 */
	public void updateActivity(Activity activity) {
		if (!tableViewer.getTable().isDisposed()) {
			tableViewer.update(activity, null);
		}
	}

	/**
	 * Removes all activities and clears the table.
	 */
	public void removeAll() {
		// The vector is cleared first; setInput(null) followed by refresh then empties the table.
		activities.removeAllElements();
		if (!tableViewer.getTable().isDisposed()) {
			tableViewer.setInput(null);
			tableViewer.refresh();
		}

	}

}
