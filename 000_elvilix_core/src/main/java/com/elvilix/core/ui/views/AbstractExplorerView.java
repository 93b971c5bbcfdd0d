/*
 * Supplies a multi-selection tree with scroll bars as the data view's viewer. It also keeps that
 * viewer in treeViewer, so subclasses can use the tree-specific type.
 */
package com.elvilix.core.ui.views;

import com.elvilix.core.ui.controls.OMTreeViewer;

import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.part.ISetSelectionTarget;

/**
 * A tree of the model under getRootDataParent (see AbstractDataView).
 */
public abstract class AbstractExplorerView extends AbstractDataView implements ISetSelectionTarget {

	protected OMTreeViewer treeViewer;

	protected StructuredViewer createViewer(Composite parent) {
		// The tree is created on the view's parent, which AbstractDataView gives a GridLayout.
		treeViewer = new OMTreeViewer(new Tree(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL));
		return treeViewer;
	}
}
