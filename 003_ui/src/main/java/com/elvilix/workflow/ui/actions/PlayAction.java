package com.elvilix.workflow.ui.actions;

import com.elvilix.core.ui.actions.AbstractActionDelegate;
import com.elvilix.workflow.ui.views.ExampleContentProvider;

/**
 * Resumes the given content provider; PauseAction pauses it.
 */
public class PlayAction extends AbstractActionDelegate {
	/** This actions id */
	public static final String ID = "com.elvilix.workflow.ui.actions.StartAction"; //$NON-NLS-1$
	
	/** The content provider to resume */
	private ExampleContentProvider contentProvider;
	
	/** Whether or not the content provider is paused */
	boolean paused;
	
	/**
	 * Constructor.
	 * 
	 * @param contentProvider the content provider to resume
	 */
	public PlayAction(ExampleContentProvider contentProvider) {
		this.contentProvider = contentProvider;
	}
	
	/* (non-Javadoc)
	 * @see com.elvilix.core.ui.actions.AbstractActionDelegate#run()
	 */
	public void run() {
		// Always resumes, whatever the current state, so running it twice has no further effect.
		contentProvider.setPaused(false);
	}
}
