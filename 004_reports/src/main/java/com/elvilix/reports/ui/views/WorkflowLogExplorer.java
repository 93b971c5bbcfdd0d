/*
 * Eclipse view that lists the KB server's logs by name in a single-selection table. populate loads
 * the rows through ReportsDataManager. A double-click wraps the selected log in a new
 * LaunchReportAction and runs it. Filters added through addFilter hide rows until removeAllFilters
 * clears them all.
 */
package com.elvilix.reports.ui.views;

import com.elvilix.core.exceptions.DataException;
import com.elvilix.reports.core.ReportsDataManager;
import com.elvilix.reports.core.models.LogWrapper;
import com.elvilix.reports.ui.actions.LaunchReportAction;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.part.ViewPart;

/**
 * Lists the workflow logs kept on the KB server; a double-click opens a log.
 */
public class WorkflowLogExplorer extends ViewPart {

	private TableViewer viewer;

	public void createPartControl(Composite parent) {
		// SWT.SINGLE ensures that getFirstElement in the double-click handler is the only selected
		// log.
		viewer = new TableViewer(parent, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL);
		viewer.setContentProvider(ArrayContentProvider.getInstance());
		viewer.setLabelProvider(new LabelProvider() {
			public String getText(Object element) {
				return ((LogWrapper) element).getName();
			}
		});
		// With no custom sorter, rows are ordered by their label text, which is the log name.
		viewer.setComparator(new ViewerComparator());
		viewer.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event) {
				LaunchReportAction action = new LaunchReportAction();
				action.setInput((LogWrapper) ((IStructuredSelection) event.getSelection()).getFirstElement());
				action.run();
			}
		});
		// populate uses the viewer, so it must run after the viewer is fully built.
		populate();
	}

	public void populate() {
		ReportsDataManager rdm = ReportsDataManager.getInstance();
		try {
			// With no KB server connection getInstance returns null and the table is left empty;
			// otherwise every call forces a reload from the server.
			viewer.setInput(rdm == null ? new LogWrapper[0] : rdm.getLogs(true));
		} catch (DataException e) {
			// On failure the error is shown and the table keeps its previous rows.
			MessageDialog.openError(getSite().getShell(), "Logs", e.getMessage());
		}
	}

	public void removeAllFilters() {
		viewer.resetFilters();
	}

	public void addFilter(ViewerFilter filter) {
		viewer.addFilter(filter);
	}

	/**
	 * Widens the protected ViewPart method to public so that other classes can rename this view.
	 */
	public void setPartName(String partName) {
		super.setPartName(partName);
	}

	public void setFocus() {
		viewer.getControl().setFocus();
	}
}
