package com.elvilix.workflow.ui.dialogs;

import com.elvilix.core.exceptions.DataException;
import com.elvilix.core.ui.OMContentProvider;
import com.elvilix.core.ui.OMLabelProvider;
import com.elvilix.core.ui.dialogs.OMDialog;
import com.elvilix.generated.ActivityDescriptor;
import com.elvilix.generated.Task;
import com.elvilix.workflow.core.WorkflowDataManager;
import com.elvilix.workflow.core.models.MachineInfoWrapper;
import com.elvilix.workflow.ui.Activator;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

import org.eclipse.core.runtime.Status;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ListViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * This <code>OMDialog</code> allows the user to choose from the list
 * of available adapter types and then chose/set the individual plug-in.
 * 
 *
 */
public class NewActivityDialog extends OMDialog
{
	/**
	 * Label for the available adapters list.
	 */
	public static final String ADAPTER_LBL = "Select an Activity Plug-in:";
	
	/**
	 * Label for the available types list. 
	 */
	public static final String TYPE_LBL = "Select an Activity Type:";
	
	/**
	 * Label for the macro text box. 
	 */
	public static final String NAME_LBL = "Enter an Activity Name:";
	
	/**
	 * The newly created Activity.
	 */
	private Task newTask = null;
	
	/**
	 * The Machine that the new Activity will execute on.
	 */
	private String parentMachine = null;
	
	/**
	 * The name of the previous Activity that the new Activity depends on.
	 */
	private String previousTaskName = null;
	
	/**
	 * The parent Workflow API Machine.
	 */
	private MachineInfoWrapper parentMachineWrapper = null;
	
	/**
	 * Reference to the Name <code>Field</code> used to prevent duplicate names
	 * being entered.
	 */
	private Text nameTxt = null;
	
	/**
	 * Constructs a new instance of the dialog. This method populates the
	 * lists and other elements that will be displayed for the user to choose
	 * between.
	 * 
	 * @param parentShell the "parent" that the dialog will live underneath
	 * @param machine the Machine that the Activity will execute on.
	 * @param previousActivityName the previous Activity, if one exists, that
	 * the new Activity will be dependent upon.
	 * @param removeWFSDS true if WFS and DS should be removed from the 
	 * adapters list.
	 */
	public NewActivityDialog(Shell parentShell, MachineInfoWrapper machine,
			String previousActivityName, boolean removeWFSDS)
	{
		super(parentShell, "");
		parentMachine = machine.getName();
		previousTaskName = previousActivityName;
		this.parentMachineWrapper = machine;
		this.setTitle("Add Activity");
		this.setDescription("Add an Activity to execute on " + parentMachine);
		
		// Starts as an empty map, so if the lookup throws, the dialog still opens with an empty
		// adapter list.
		HashMap adapterToType = new HashMap();
		
		try
		{
			adapterToType = WorkflowDataManager.getInstance().getAdapterHashMap(); 
			// "CI" is always dropped from the choices. Removing a key that is not present does
			// nothing, so these removals also hold for adapters the manager does not report.
			adapterToType.remove("CI");
			if(removeWFSDS)
			{
				adapterToType.remove("Workflow Service");
				adapterToType.remove("Deploy Service");
			}
		}
		catch (DataException de)
		{
			Activator.log("Caught an exception while retrieving Plug-ins from WorkflowDataManager.", 
					Status.ERROR, de);
		}
		
		// The adapter and type lists are each 150 by 250. Passing false for allowEmpty adds a
		// validator that keeps OK disabled until both lists have a selection.
		addSideBySideList(ADAPTER_LBL, TYPE_LBL, adapterToType, "", false, 150, 250);
		// This is the name field that validateFields checks for duplicates and that a type
		// selection fills with its default label.
		addMacrosField(NAME_LBL, "", false, 0);
	}
	
	/**
	 * Builds the adapter list and the type list next to it; selecting an
	 * adapter fills the type list with that adapter's types.
	 */
	protected void createSideBySideLists(String labelTextLeft, 
             String labelTextRight,
             HashMap initialItems,
             String initialValue,
             boolean allowEmpty,
             int widthHint, int heightHint) 
	{
		// The lists sit in their own two-column grid, which spans both columns of the panel and
		// takes any extra space in both directions.
		Composite comp = new Composite(panel, SWT.NONE);
		comp.setLayout(new GridLayout(2, false));
		
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.horizontalSpan = 2;
		gd.grabExcessHorizontalSpace = true;
		gd.grabExcessVerticalSpace = true;
		comp.setLayoutData(gd);
		
		Label leftLabel = new Label(comp, SWT.NONE);
		leftLabel.setText(labelTextLeft);
		gd = new GridData(GridData.FILL_HORIZONTAL | GridData.HORIZONTAL_ALIGN_BEGINNING);
		gd.horizontalSpan = 1;
		leftLabel.setLayoutData(gd);
		
		Label rightLabel = new Label(comp, SWT.NONE);
		rightLabel.setText(labelTextRight);
		gd = new GridData(GridData.FILL_HORIZONTAL | GridData.HORIZONTAL_ALIGN_BEGINNING);
		gd.horizontalSpan = 1;
		rightLabel.setLayoutData(gd);
		
		final List leftList = new List(comp, SWT.V_SCROLL | SWT.BORDER);
		gd = new GridData(GridData.FILL_BOTH | GridData.HORIZONTAL_ALIGN_BEGINNING);
		gd.horizontalSpan = 1;
		gd.widthHint = widthHint;
		gd.heightHint = heightHint;
		leftList.setLayoutData(gd);
		leftList.setData("FIELD_NAME", labelTextLeft);
		
		final List rightList = new List(comp, SWT.V_SCROLL | SWT.BORDER);
		gd = new GridData(GridData.FILL_BOTH | GridData.HORIZONTAL_ALIGN_BEGINNING);
		gd.horizontalSpan = 1;
		gd.widthHint = widthHint;
		gd.heightHint = heightHint;
		rightList.setLayoutData(gd);
		rightList.setData("FIELD_NAME", labelTextRight);
		
		// The map keys must all be Strings, or toArray into a String[] throws ArrayStoreException.
		// Sorting makes the adapter order independent of HashMap iteration order.
		String[] leftItems = new String[initialItems.keySet().size()];
		initialItems.keySet().toArray(leftItems);
		Arrays.sort(leftItems);

		leftList.setItems(leftItems);
		
		// The type list is driven by a viewer, and its input is the map value for the chosen
		// adapter.
		final ListViewer rightListViewer = new ListViewer(rightList);
		rightListViewer.setContentProvider(new OMContentProvider());
		rightListViewer.setLabelProvider(new OMLabelProvider());
		
		// An initial value that matches no item selects nothing, so the empty string used here
		// leaves both lists unselected.
		if (initialValue != null)
		{
			String[] init = new String[1];
			init[0]= initialValue;
			leftList.setSelection(init);
		}

		if (!allowEmpty) 
		{
			// Passes only when at least one item is selected in both the adapter list and the type
			// list.
			validators.add(new Validator() 
			{
				public boolean validate() 
				{
					String[] l = leftList.getSelection();
					String[] r = rightList.getSelection();
					if ((l != null) && (r != null))
					{
						if ((l.length > 0) && (r.length > 0))
						{
							return true;
						}
						
						return false;
					}
					
					if ((l != null) && (r != null))
					{
						return true;
					}
					
					return false;
				}
			});
		}
		
		leftList.addSelectionListener(new SelectionListener()
		{
			public void widgetDefaultSelected(SelectionEvent e) 
			{	
			}

			// Selecting an adapter replaces the type list with that adapter's types. Revalidating
			// afterwards keeps OK in step with the new selection.
			public void widgetSelected(SelectionEvent e) 
			{
				String[] sel = leftList.getSelection();
				if(sel != null && sel.length > 0)
				{
					rightListViewer.setInput(initialItems.get(sel[0]));	
				}
				
				validateFields();
			}
		});
		
		rightList.addSelectionListener(new SelectionListener()
		{
			public void widgetDefaultSelected(SelectionEvent e) 
			{	
			}

			// Choosing a type overwrites any typed name with the descriptor's default label. The
			// next validation then checks that label for uniqueness.
			public void widgetSelected(SelectionEvent e) 
			{
				if(rightListViewer.getSelection() != null)
				{
					ISelection sel = rightListViewer.getSelection();
					if(sel != null && !sel.isEmpty())
					{
						Object selItem = ((IStructuredSelection)sel).getFirstElement();
						
						if(selItem instanceof ActivityDescriptor)
						{
							setTextValue(NAME_LBL, ((ActivityDescriptor)selItem).getDefaultLabel());
						}
					}
					
					validateFields();
				}
			}
		});

		// The adapter list is registered as a plain control, but the type list is registered only
		// through its viewer.
		controlList.add(leftList);
		viewerList.add(rightListViewer);
	}
	
	/**
	 *  Extended to also check that the Activity Name is a unique name.
	 */
	public void validateFields() 
	{
		// The first failing validator disables OK and returns. In that case the duplicate-name
		// check below is skipped and any earlier error message stays as it was.
		Iterator i = validators.iterator();
		while (i.hasNext()) 
		{
			Validator v = (Validator) i.next();
			if (!v.validate()) 
			{
				getButton(OK).setEnabled(false);
				return;
			}
		}
		
		boolean valid = true;
		
		if(parentMachineWrapper != null)
		{
			// The name field is looked up by its label on the first validation and reused after
			// that.
			if(nameTxt == null)
			{
				Control cntrl = getControl(NAME_LBL);
				if(cntrl instanceof Text)
				{
					nameTxt = (Text)cntrl;
				}
			}
			
			// The name counts as a duplicate only when the machine already has a child with
			// exactly that name.
			if(nameTxt.getText() != null && 
					parentMachineWrapper.getChildNamed(nameTxt.getText()) != null)
			{
				setErrorMessage("An Activity named \"" + nameTxt.getText() +
					"\" already exists.\nPlease enter a unique Activity name.");
				valid = false;
			}
		}
		
		// The error message is cleared only when every check passed.
		if(valid)
		{
			setErrorMessage(null);
		}
		
		getButton(OK).setEnabled(valid);
	}
	
	/**
	 * Returns the generated Activity if 'Add' was pressed.
	 */
	public Task getActivity()
	{
		return newTask;
	}
	
	/**
	 * Builds the new <code>Activity</code>.
	 */
	protected void addActivity()
	{
		// Adapter, type and name come from the dialog fields. The machine is the one passed to the
		// constructor.
		newTask = new Task();
		newTask.setAdapter(getStringValue(ADAPTER_LBL));
		newTask.setType(getStringValue(TYPE_LBL));
		newTask.setName(getStringValue(NAME_LBL));
		newTask.setMachine(parentMachine);
		
		if(previousTaskName != null)
		{
			// The dependency string has the form machine&&activity&&result. For example, machine
			// "m1" with previous Activity "Compile" gives "m1&&Compile&&Success".
			newTask.setDependsOn(new String[]{newTask.getMachine() + "&&" + previousTaskName + "&&" + "Success"});
		}
	}
	
	/**
	 * If 'OK' has been pressed then the generated object is set. 
	 */
	protected void okPressed()
	{
		super.okPressed();
		
		// Runs after the base OK handling. getActivity returns null unless OK was pressed.
		addActivity();
	}
}
