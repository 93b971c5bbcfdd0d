package com.elvilix.core.ui;

import com.elvilix.core.models.DataParent;

import org.eclipse.jface.viewers.ITreeContentProvider;

/**
 * Tree and table content from a DataParent: the children of each node. Other elements have no children.
 */
public class OMContentProvider implements ITreeContentProvider {

	public Object[] getElements(Object inputElement) {
		return getChildren(inputElement);
	}

	public Object[] getChildren(Object parentElement) {
		Object[] children = parentElement instanceof DataParent ? ((DataParent) parentElement).getChildren() : null;
		return children != null ? children : new Object[0];
	}

	public Object getParent(Object element) {
		return element instanceof DataParent ? ((DataParent) element).getParent() : null;
	}

	public boolean hasChildren(Object element) {
		return getChildren(element).length > 0;
	}
}
