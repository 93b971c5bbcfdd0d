/*
 * Viewer filter that hides every TaskDependencyWrapper, subclasses included, and passes everything
 * else, including null, through unchanged to the viewer.
 */
package com.elvilix.workflow.ui.filters;

import com.elvilix.workflow.core.models.TaskDependencyWrapper;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

/**
 * This filter filters out all dependency elements (TaskDependencyWrappers)
 */

public class NotTaskDepFilter extends ViewerFilter {

	public NotTaskDepFilter() {
		super();
	}

	public boolean select(Viewer viewer, Object parentElement, Object element) {
		if ((element instanceof TaskDependencyWrapper))
			return false;
		else
			return true;
	}
}
