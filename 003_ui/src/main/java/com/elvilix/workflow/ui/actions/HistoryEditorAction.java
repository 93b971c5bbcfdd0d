/*
 * Shows the history of a workflow. On Windows it opens an editor in the active workbench page; on
 * other systems it sends the external browser to the management console page on the HTML server.
 * Before either, if the default output directory preference is missing, it queues the
 * set-output-directory action on the UI thread.
 */
package com.elvilix.workflow.ui.actions;

import com.elvilix.core.ui.actions.AbstractInputActionDelegate;
import com.elvilix.integration.BrowserLauncher;
import com.elvilix.workflow.core.IWorkflowConstants;
import com.elvilix.workflow.core.WorkflowDataManager;
import com.elvilix.workflow.core.models.HistoryWrapper;
import com.elvilix.workflow.ui.Activator;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;

/**
 * This class opens the HistoryEditor for a HistoryWrapper.
 * 
 *
 */
public class HistoryEditorAction extends AbstractInputActionDelegate implements IWorkflowConstants {
	/**
	 * This action's id.
	 */
	public static final String ID = "com.elvilix.workflow.action.HistoryEditorAction";
	
	/**
	 * Default constructor.
	 */
	public HistoryEditorAction() {
		super();
	}
	
	/**
	 * Constructor which contains the viewer that this action was executed in.
	 * 
	 * @param viewer the viewer that this action was executed in.
	 */
	public HistoryEditorAction(StructuredViewer viewer) {
		super(viewer);
	}
	
	/* (non-Javadoc)
	 * @see com.elvilix.core.ui.actions.AbstractInputActionDelegate#validateInputType()
	 */
	protected boolean validateInputType() {
		// Only a non-null HistoryWrapper is accepted, because doAction casts the input to that
		// type.
		if (this.input == null) { return false; }

		if (this.input instanceof HistoryWrapper) { return true; }
		
		return false;
	}

	/* (non-Javadoc)
	 * @see com.elvilix.core.ui.actions.AbstractInputActionDelegate#doAction()
	 */
	protected void doAction() {
		if (!Activator.getInstance().getPreferenceStore().contains("default_out_dir")) //$NON-NLS-1$
		{
			// asyncExec returns at once, so the output directory prompt runs after doAction has
			// already opened the editor or the browser.
			Display.getDefault().asyncExec(new Runnable() {
				public void run() {					
					SetOutputDirectoryAction setOutDir = new SetOutputDirectoryAction();
					setOutDir.run();					
				}
			});
		}
		HistoryWrapper historyWrapper = (HistoryWrapper)(this.input);
		IWorkbenchPage page = getWindow().getActivePage();
		
		boolean hasBrowser = true;
		// os.name is compared in lower case, so any value not containing "windows", such as Linux,
		// takes the browser path.
		if (System.getProperty("os.name").toLowerCase().indexOf("windows") < 0){hasBrowser = false;}
		
		if(!hasBrowser)
		{
			
			try{
				// Failures from building the URL, launching the browser or showing the dialog all
				// land in the catch below and produce one error dialog.
				String url = WorkflowDataManager.getInstance().getHtmlServer()+"/elvilix/index.html";
				BrowserLauncher.openURL(url);
				MessageDialog.openInformation(getWindow().getShell(), "Information", "Reports for this OS are only visable in the Management Control Console.\nA new external browser has been opened to the Management Control Console URL."); //$NON-NLS-1$ //$NON-NLS-2$
			}
			catch (Exception e)
			{
				MessageDialog.openError(getWindow().getShell(), "Error", "Could not open the external browser for the Management Control Console."); //$NON-NLS-1$ //$NON-NLS-2$
				e.printStackTrace();
			}
		}
		else
		{
			try {
				// The HistoryWrapper itself is passed as the editor input, and the editor is
				// picked by its id.
				page.openEditor(historyWrapper,"com.elvilix.workflow.ui.HistoryEditor"); //$NON-NLS-1$
			} catch (PartInitException e) {
				MessageDialog.openError(getWindow().getShell(), "Error", "Error opening editor:" + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		
		
	}
	/**
	 * Sets the input directly as a HistoryWrapper, the only type validateInputType accepts.
	 */
	public void setInput(HistoryWrapper input)
	{
		this.input = input;
	}
}
