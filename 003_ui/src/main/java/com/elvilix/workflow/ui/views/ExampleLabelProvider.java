/*
 * Supplies the text and row colours for Activity rows in a table. getColumnText maps each column
 * constant to an Activity getter and turns null into an empty string. getBackground picks a colour
 * from the step name and then from the bits of the activity's state, where the order of the tests
 * sets the priority. getForeground only recolours setup rows. The nine colours are made in the
 * constructor on the workbench display and released in dispose, while the check images live in a
 * static registry shared by every instance.
 */
package com.elvilix.workflow.ui.views;

import com.elvilix.workflow.core.IWorkflowConstants;
import com.elvilix.workflow.core.models.Activity;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.viewers.IColorProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

public class ExampleLabelProvider extends LabelProvider implements
		ITableLabelProvider, IColorProvider, IWorkflowConstants {

	public static final String CHECKED_IMAGE = "checked";

	public static final String UNCHECKED_IMAGE = "unchecked";

	/**
	 * Shared by all instances and filled once, when the class loads.
	 */
	private static ImageRegistry imageRegistry = new ImageRegistry();

	private Display display;
	
	/**
	 * SWT colours hold system resources, so each instance creates its own and must release them in
	 * dispose.
	 */
	private Color START_COLOR, COMPLETE_SUCCESS_COLOR, COMPLETE_FAILED_COLOR,
			SKIPPED_COLOR, RUNNING_COLOR, PENDING_COLOR, DEP_IN_ERROR_COLOR,
			PAUSED_COLOR, KILLED_COLOR;

	/* Populate the local image registry
	 */
	static {
		String iconPath = "icons/";
		// Paths resolve relative to WorkflowMonitor's class, e.g. "icons/checked.gif"; the
		// registry builds the image only when it is first fetched.
		imageRegistry.put(CHECKED_IMAGE, ImageDescriptor
				.createFromFile(WorkflowMonitor.class, iconPath
						+ CHECKED_IMAGE + ".gif"));
		imageRegistry.put(UNCHECKED_IMAGE, ImageDescriptor
				.createFromFile(WorkflowMonitor.class, iconPath
						+ UNCHECKED_IMAGE + ".gif"));
	}

	/* Creates the row colours once; dispose() releases them
	 */
	public ExampleLabelProvider() {
		// Requires a running workbench to get the display.
		display = PlatformUI.getWorkbench().getDisplay();
		START_COLOR = new Color(display, 0, 0, 0);
		COMPLETE_SUCCESS_COLOR = new Color(display, 186, 201, 185);
		COMPLETE_FAILED_COLOR = new Color(display, 185, 97, 97);
		SKIPPED_COLOR = new Color(display, 153, 161, 176);
		RUNNING_COLOR = new Color(display, 243, 244, 139);
		PENDING_COLOR = new Color(display, 233, 233, 233);
		DEP_IN_ERROR_COLOR = new Color(display, 231, 173, 127);
		PAUSED_COLOR = new Color(display, 204, 187, 136);
		KILLED_COLOR = new Color(display, 136, 136, 136);
	}

	/*Returns the checked or unchecked image from the registry
	 * 
	 */
	private Image getImage(boolean isSelected) {
		String key = isSelected ? CHECKED_IMAGE : UNCHECKED_IMAGE;
		return imageRegistry.get(key);
	}

	/*
	 * The text for the given column of the element
	 */
	public String getColumnText(Object element, int columnIndex) {
		// Fixed to true, so the three time columns always use the formatted getters.
		boolean returnFormatted = true;
		String result = "";

		// Callers must pass an Activity; any other element throws ClassCastException.
		Activity activity = (Activity) element;
		switch (columnIndex) {
		case JOB_COL_ID:
			result = activity.getJob();
			break;
		case BUILD_NUMBER_COL_ID:
			result = activity.getBuildNumber();
			break;
		case LABEL_COL_ID:
			result = activity.getLabel();
			break;
		case ACTIVITY_COL_ID:
			result = activity.getActivity();
			break;
		case STEP_COL_ID:
			result = activity.getStep();
			break;
		case STATUS_COL_ID:
			result = activity.getStatus();
			
			break;
		case RESULT_COL_ID:
			result = activity.getResult();
			break;
		case MACHINE_COL_ID:
			result = activity.getMachine();
			break;
		case USER_COL_ID:
			result = activity.getUser();
			break;
		case START_TIME_COL_ID:
			if (returnFormatted)
				result = activity.getFormattedStartTime();
			else
				result = activity.getStartTime();

			break;
		case END_TIME_COL_ID:
			if (returnFormatted)
				result = activity.getFormattedEndTime();
			else
				result = activity.getEndTime();

			break;
		case ELAPSED_TIME_COL_ID:
			if (returnFormatted)
				result = activity.getFormattedElapsedTime();
			else
				result = activity.getElapsedTime();

			break;
		case KB_SERVER_COL_ID:
			result = activity.getKbServer();
			break;
		// An unknown column index leaves the text empty.
		default:
			break;
		}

		// Guarantees the table never receives null text.
		if (result==null) result = "";
		return result;
	}

	/*
	 * The image for the given column of the given element
	 */
	public Image getColumnImage(Object element, int columnIndex) {
		return null;
	}
	
	
	public Color getBackground(Object element) {
			
			if (element == null) {
				return null;
			} else if (!(element instanceof Activity)) {
				return null;
			}
			
			Activity activity = (Activity) element;
			
			//First check for this is for the Build.obj
			//If it is we need to set this color to Black
			
			if ((activity.getStep().trim().equals("omsubmit setup"))) {
				return START_COLOR; 
				
			}
			
			// pick the background from the activity's state flags
			if ((activity.getState() & 1)==1)  {
			  	  if ((activity.getState() & 2)==2) {
			  		  return COMPLETE_SUCCESS_COLOR; }
			  	  else if ((activity.getState() & 4)==4) {
			  	    return COMPLETE_FAILED_COLOR; }
			   	  else if ((activity.getState() & 32)==32) {
			   	    return DEP_IN_ERROR_COLOR;   }
			}	
		    else if ((activity.getState() & 256)==256) {
				return PAUSED_COLOR; }
			else if ((activity.getState() & 512)==512) {
				 return KILLED_COLOR; }
		    else if ((activity.getState() & 2048)==2048) {
	      		return COMPLETE_FAILED_COLOR; }
			else if ((activity.getState() & 64)==64) {
				return SKIPPED_COLOR; } 
			else if ((activity.getState() & 8)==8) {
				return RUNNING_COLOR;}
			else if ((activity.getState() & 32)==32) {
				//Run it again to clear out any other flags that
				//may be set that gets displayed as an incorrect status
				activity.setState(32);
				return DEP_IN_ERROR_COLOR; }
			else if ((activity.getState() & 16)==16) {
				return PENDING_COLOR; }
			else if ((activity.getState() & 128)==128) {
				return START_COLOR; }
			
			// nothing matched above: fall back to the paused / killed flags
			int state = activity.getState();
			if ((state & 256)==256) {
				return PAUSED_COLOR; }
			else if ((activity.getState() & 512)==512) {
				return KILLED_COLOR; }
			else if ((activity.getState() & 2048)==2048) {
				return KILLED_COLOR; }

			// Null leaves the table's default background.
			return null;

	}

	public Color getForeground(Object element) {
		
		if (element == null) {
			return null;
		} else if (!(element instanceof Activity)) {
			return null;
		}
		
		Activity activity = (Activity) element;
		
		// Setup rows get START_COLOR as their text colour as well as their background.
		if ((activity.getStep().trim().equals("omsubmit setup"))) {
			return START_COLOR; 
				
		}
		
		return null;
		
	}

	/**
	 * Releases all nine colours; the provider must not paint after this.
	 */
	public void dispose() {
		START_COLOR.dispose();
		COMPLETE_SUCCESS_COLOR.dispose();
		COMPLETE_FAILED_COLOR.dispose();
		SKIPPED_COLOR.dispose();
		RUNNING_COLOR.dispose();
		PENDING_COLOR.dispose();
		DEP_IN_ERROR_COLOR.dispose();
		PAUSED_COLOR.dispose();
		KILLED_COLOR.dispose();
		super.dispose();
	}
}
