package com.elvilix.core.ui.controls;

import java.util.Arrays;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.widgets.Tree;

public class OMTreeViewer extends TreeViewer {

	public OMTreeViewer(Tree tree) {
		super(tree);
	}

	/**
	 * Selects the model object and reveals it, expanding its ancestors.
	 */
	public void selectNode(Object element) {
		if (element != null)
			setSelection(new StructuredSelection(element), true);
	}

	public boolean containsFilter(ViewerFilter filter) {
		return Arrays.asList(getFilters()).contains(filter);
	}

	/**
	 * Refreshes the whole tree, then expands it all if expandAll is true.
	 */
	public void refresh(boolean updateLabels, boolean expandAll) {
		refresh(updateLabels);
		if (expandAll)
			expandAll();
	}
}
