/*
 * Viewer filter that hides every MachineInfoWrapper and lets all other elements through, including
 * null, since instanceof is false for null.
 */
package com.elvilix.workflow.ui.filters;

import com.elvilix.workflow.core.models.MachineInfoWrapper;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

/**
 * This filter filters out all machine elements (MachineInfoWrappers)
 */
public class NotMachineFilter extends ViewerFilter {
	public boolean select(Viewer viewer, Object parentElement, Object element) {
		if ((element instanceof MachineInfoWrapper))
			return false;
		else
			return true;
		
	}
}
