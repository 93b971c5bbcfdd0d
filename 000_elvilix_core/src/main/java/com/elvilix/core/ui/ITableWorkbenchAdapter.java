package com.elvilix.core.ui;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.ui.model.IWorkbenchAdapter;

/**
 * A workbench adapter that also labels the columns of a table and edits its cells.
 */
public interface ITableWorkbenchAdapter extends IWorkbenchAdapter, ICellModifier {

	public String getLabel(Object element, int columnIndex);

	public ImageDescriptor getImageDescriptor(Object element, int columnIndex);
}
