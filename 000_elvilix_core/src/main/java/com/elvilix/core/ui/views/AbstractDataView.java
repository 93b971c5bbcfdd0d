package com.elvilix.core.ui.views;

import com.elvilix.core.events.IModelChangedListener;
import com.elvilix.core.exceptions.DataException;
import com.elvilix.core.models.DataParent;
import com.elvilix.core.ui.OMContentProvider;
import com.elvilix.core.ui.OMLabelProvider;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Link;
import org.eclipse.ui.part.ViewPart;
import org.eclipse.ui.progress.UIJob;

/**
 * A view of the model tree under getRootDataParent. createPartControl runs createPreViewerContent, creates the viewer,
 * then addDefaultFilters, addDefaultSorters, createPostViewerContent, makeActions and initListeners. The data is
 * loaded by a job if the auto-load preference is set or the data was already loaded, else when the user asks for it;
 * Refresh in the toolbar reloads it from the server.
 * The view listens to the model under the loaded root; an object of an earlier root (still held by an editor) that is
 * saved makes the view load its data again.
 */
abstract class AbstractDataView extends ViewPart implements IModelChangedListener {

	private StructuredViewer viewer;
	private DataParent loadedRoot;
	private final IModelChangedListener earlierRootListener = e -> {
		if (e.getChangeType() == 3 && !isDisposed())
			loadData(true, false);
	};

	protected abstract StructuredViewer createViewer(Composite parent);

	protected abstract String getDataTypeName();

	protected abstract boolean getAutoLoadPreference();

	protected abstract boolean dataAlreadyLoaded();

	protected abstract DataParent getRootDataParent(boolean forceReload, IProgressMonitor monitor)
			throws DataException;

	protected abstract void createPreViewerContent(Composite parent);

	protected abstract void createPostViewerContent(Composite parent);

	protected abstract void makeActions(IToolBarManager toolBarManager);

	protected abstract void addDefaultFilters();

	protected abstract void addDefaultSorters();

	protected abstract void initListeners();

	public void createPartControl(final Composite parent) {
		GridLayout layout = new GridLayout();
		layout.marginWidth = layout.marginHeight = 0;
		parent.setLayout(layout);
		createPreViewerContent(parent);
		viewer = createViewer(parent);
		viewer.getControl().setLayoutData(new GridData(GridData.FILL_BOTH));
		viewer.setContentProvider(new OMContentProvider());
		viewer.setLabelProvider(new OMLabelProvider());
		addDefaultFilters();
		addDefaultSorters();
		createPostViewerContent(parent);
		IToolBarManager toolBar = getViewSite().getActionBars().getToolBarManager();
		makeActions(toolBar);
		toolBar.add(new Action("Refresh") { //$NON-NLS-1$
			public void run() {
				loadData(true, true);
			}
		});
		initListeners();
		getSite().setSelectionProvider(viewer);
		if (getAutoLoadPreference() || dataAlreadyLoaded()) {
			loadData(false, true);
		} else {
			final Link link = new Link(parent, SWT.NONE);
			link.setText("<a>Load " + getDataTypeName() + " data</a>"); //$NON-NLS-1$ //$NON-NLS-2$
			link.moveAbove(viewer.getControl());
			link.addListener(SWT.Selection, e -> {
				link.dispose();
				parent.layout();
				loadData(false, true);
			});
		}
	}

	/**
	 * Loads the root and shows it; in a job (in the UI thread) if inJob, else at once.
	 */
	protected void loadData(final boolean forceReload, boolean inJob) {
		if (!inJob) {
			load(forceReload, null);
			return;
		}
		new UIJob("Loading " + getDataTypeName() + " data") { //$NON-NLS-1$ //$NON-NLS-2$
			public IStatus runInUIThread(IProgressMonitor monitor) {
				if (!isDisposed())
					load(forceReload, monitor);
				return Status.OK_STATUS;
			}
		}.schedule();
	}

	private void load(boolean forceReload, IProgressMonitor monitor) {
		try {
			DataParent root = getRootDataParent(forceReload, monitor);
			if (loadedRoot != null && loadedRoot != root) {
				loadedRoot.removeModelChangedListener(this);
				loadedRoot.addModelChangedListener(earlierRootListener);
			}
			loadedRoot = root;
			if (root != null)
				root.addModelChangedListener(this);
			viewer.setInput(root);
		} catch (DataException e) {
			MessageDialog.openError(getSite().getShell(), getDataTypeName(), e.getMessage());
		}
	}

	public boolean isDisposed() {
		return viewer == null || viewer.getControl().isDisposed();
	}

	public void dispose() {
		if (loadedRoot != null)
			loadedRoot.removeModelChangedListener(this);
		super.dispose();
	}
}
