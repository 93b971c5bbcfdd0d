package com.elvilix.workflow.ui.dialogs;

import com.elvilix.core.exceptions.EditCheckException;
import com.elvilix.core.ui.dialogs.OMDialog;
import com.elvilix.workflow.core.models.TaskDependencyWrapper;
import com.elvilix.workflow.core.models.TaskWrapper;

import org.eclipse.swt.widgets.Shell;

/**
 * This <code>OMDialog</code> will display fields for creating/editing a
 * dependency between two Activities.
 *
 */
public class TaskDependencyDialog extends OMDialog
{
	/**
	 * Label for the dependency list
	 */
	public static final String ACTIVITY_LBL = "Select an Activity to depend on:";
	/**
	 * Label for the dependency type field
	 */
	public static final String RESULT_LBL = "Select the dependency type:";
	
	/**
	 * Offered in the result combo. "Success" is the default for new dependencies, the same result
	 * NewActivityDialog writes for its automatic dependency.
	 */
	public static final String[] DEPEND_TYPES = {"Success","Fail","Complete"};
	
	/**
	 * The newly created or edited TaskDependency
	 */
	private TaskDependencyWrapper input;
	
	/**
	 * The parent Task of the TaskDependency once it has been created. 
	 * Used to retrieve a list of available choices (and a default
	 * machine name).
	 */
	private TaskWrapper parent;
	
	/**
	 * Constructs a new TaskDependencyDialog.
	 * 
	 * @param shell the parent dialog
	 * @param parentTask the activity that will be dependent on the other
	 * @param dep the TaskDependencyWrapper being created or edited
	 */
	public TaskDependencyDialog(Shell shell, TaskWrapper parentTask, TaskDependencyWrapper dep)
	{
		super(shell,"");
		input = dep;
		parent = parentTask;
		if(input == null)
		{
			setTitle("Add Activity Dependency");
		}
		else
		{
			setTitle("Edit Activity Dependency");
		}
		// parentTask must not be null. The choices come from the parent's available dependencies,
		// and the current activity is preselected when editing.
		addList(ACTIVITY_LBL,parent.getAvailableDependencies(),input != null ? input.getActivity() : "",false,false,150,150);
		addCombo(RESULT_LBL,DEPEND_TYPES,input != null ? input.getResult() : "Success",false,100);
	}
	
	public TaskDependencyWrapper getTaskDependency()
	{
		return input;
	}
	
	private void setTaskDep()
	{
		try
		{
			// The dependency machine always comes from the parent Activity, never from the dialog.
			String machine = parent.getMachine(false);
			String activity = getStringValue(ACTIVITY_LBL);
			String result = getStringValue(RESULT_LBL);
	
			if(input == null)
			{
				// A new wrapper is created with these values. An existing one is updated in place,
				// so the caller's object changes.
				input = new TaskDependencyWrapper(parent,machine,activity,result);
			}
			input.setActivity(activity);
			input.setMachine(machine);
			input.setResult(result);
			
		}
		catch (EditCheckException e1)
		{
		}
	}
	
	protected void okPressed()
	{
		super.okPressed();
		
		setTaskDep();
	}
}
