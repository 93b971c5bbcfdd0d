package com.elvilix.core.ui;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;

/**
 * Sorts by label; doSort picks the column a subclass compares and turns the direction on a second click.
 * Direction 1 is descending.
 */
public class OMSorter extends ViewerSorter {

	protected int column;
	protected int direction;

	public void doSort(int column) {
		if (column == this.column) {
			direction = 1 - direction;
		} else {
			this.column = column;
			direction = 0;
		}
	}

	public int compare(Viewer viewer, Object e1, Object e2) {
		int rc = super.compare(viewer, e1, e2);
		return direction == 1 ? -rc : rc;
	}
}
