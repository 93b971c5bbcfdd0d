package com.elvilix.workflow.ui.actions;

import com.elvilix.core.ui.actions.AbstractActionDelegate;
import com.elvilix.workflow.ui.views.ExampleContentProvider;

/**
 * Pauses the given content provider; PlayAction resumes it.
 */
public class PauseAction extends AbstractActionDelegate {
	/** This actions id */
	public static final String ID = "com.elvilix.workflow.ui.actions.PauseAction"; //$NON-NLS-1$
	
	/** The content provider to pause */
	private ExampleContentProvider contentProvider;
	
	/** Whether or not the content provider is paused */
	boolean paused;
	
	/**
	 * Constructor.
	 * 
	 * @param contentProvider the content provider to pause
	 */
	public PauseAction(ExampleContentProvider contentProvider) {
		this.contentProvider = contentProvider;
	}
	
	/* (non-Javadoc)
	 * @see com.elvilix.core.ui.actions.AbstractActionDelegate#run()
	 */
	public void run() {
		// Always pauses, whatever the current state, so running it twice has no further effect.
		contentProvider.setPaused(true);
	}
}
