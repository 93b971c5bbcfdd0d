/*
 * Fixes the workbench's perspective entry point and hands the page layout to the subclass's
 * initPerspectiveLayout.
 */
package com.elvilix.core.ui;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

public abstract class OMPerspective implements IPerspectiveFactory {

	public void createInitialLayout(IPageLayout layout) {
		initPerspectiveLayout(layout);
	}

	protected abstract void initPerspectiveLayout(IPageLayout layout);
}
