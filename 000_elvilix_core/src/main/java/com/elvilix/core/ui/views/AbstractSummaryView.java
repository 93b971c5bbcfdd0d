/*
 * Supplies a bordered, multi-selection, full-row-selection table as the data view's viewer. Its
 * columns come from the subclass's headers and weights and are added before the TableViewer wraps
 * the table.
 */
package com.elvilix.core.ui.views;

import com.elvilix.core.models.DataParent;
import com.elvilix.core.ui.editors.FormUtils;

import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

/**
 * A table of the children of getRootDataParent, with the columns of getColumnHeaders sized by getColumnWeights (see
 * AbstractDataView).
 */
public abstract class AbstractSummaryView extends AbstractDataView {

	protected TableViewer tableViewer;
	protected DataParent root;

	protected abstract String[] getColumnHeaders();

	protected abstract int[] getColumnWeights();

	protected StructuredViewer createViewer(Composite parent) {
		Table table = new Table(parent, SWT.MULTI | SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		// Both arrays come from the subclass; FormUtils.addColumns builds the columns from them in
		// order.
		FormUtils.addColumns(table, getColumnHeaders(), getColumnWeights());
		tableViewer = new TableViewer(table);
		return tableViewer;
	}

	protected TableColumn[] getTableColumns() {
		// The columns are returned in the order they were added by addColumns.
		return tableViewer.getTable().getColumns();
	}
}
