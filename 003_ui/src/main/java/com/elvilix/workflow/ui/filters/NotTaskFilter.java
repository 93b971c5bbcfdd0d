/*
 * Viewer filter that hides every TaskWrapper, subclasses included, and lets all other elements
 * through, including null elements.
 */
package com.elvilix.workflow.ui.filters;

import com.elvilix.workflow.core.models.TaskWrapper;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

/**
 * This filter filters out all task elements (TaskWrappers)
 */
public class NotTaskFilter extends ViewerFilter {

	public NotTaskFilter() {
		super();
	}

	public boolean select(Viewer viewer, Object parentElement, Object element) {
		if ((element instanceof TaskWrapper))
			return false;
		else
			return true;
	}
}
