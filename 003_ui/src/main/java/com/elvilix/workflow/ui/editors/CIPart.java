/*
 * An Eclipse form part for editing a task list's continuous-integration settings: SCM type, CI
 * server, check-out directory, monitored file extensions, trigger mode and trigger minutes. The
 * constructor takes the CIWrapper held by the TaskListWrapper, or creates and attaches one, so the
 * part always has a model. fillBody builds the widgets and fills the combos. Listeners push each
 * edit into the wrapper through the commit methods, which record validation errors on the matching
 * control. update and setAll pull wrapper values back into the widgets. Trigger combo indices 0, 1
 * and 2 map to "disabled", "quietperiod" and "timer" in both directions.
 */
package com.elvilix.workflow.ui.editors;

import com.elvilix.core.events.IModelChangedEvent;
import com.elvilix.core.exceptions.DataException;
import com.elvilix.core.exceptions.EditCheckException;
import com.elvilix.core.ui.OMFormToolkit;
import com.elvilix.core.ui.controls.FormEntry;
import com.elvilix.core.ui.controls.FormEntryAdapter;
import com.elvilix.core.ui.controls.OMCombo;
import com.elvilix.core.ui.controls.OMLabel;
import com.elvilix.core.ui.editors.FormUtils;
import com.elvilix.core.ui.editors.OMFormPart;
import com.elvilix.generated.ActivityDescriptor;
import com.elvilix.generated.ContinuousIntegration;
import com.elvilix.workflow.core.IWorkflowConstants;
import com.elvilix.workflow.core.WorkflowDataManager;
import com.elvilix.workflow.core.models.CIWrapper;
import com.elvilix.workflow.core.models.TaskListWrapper;
import com.elvilix.workflow.ui.Activator;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.forms.IFormPart;
import org.eclipse.ui.forms.IManagedForm;

public class CIPart extends OMFormPart implements IWorkflowConstants {

	private TaskListWrapper tlw;
	private CIWrapper input;
	/**
	 * Passed to getActivityDescriptors to choose which descriptors fill the type combo, and stored
	 * on the wrapper in fillBody.
	 */
	String adapter = "CI";
	OMLabel typeLBL;
	OMLabel filterLBL;
	OMCombo typeCB;
	OMCombo triggerCB;
	OMLabel checkinLBL;
	OMLabel timerLBL;
	OMLabel triggerLBL;
	OMLabel buildMachineLBL;
	OMLabel buildDirLBL;
	FormEntry timerFE;
	FormEntry filterFE;
	FormEntry sourceDirFE;
	OMCombo buildMachineCB;
	
	CICommandSection cmdSection;

	/**
	 * The editor input must be a TaskListWrapper, or the cast throws. A missing CIWrapper is
	 * replaced by one around a new ContinuousIntegration, so later methods can dereference input
	 * without checks.
	 */
	public CIPart(IEditorInput modelWrapper) {
		super(modelWrapper, 2);
		tlw = (TaskListWrapper) modelWrapper;
		input = tlw.getCIWrapper();
		if (input == null) {
			input = new CIWrapper(tlw, new ContinuousIntegration());
			tlw.setCIWrapper(input);
		}	
	}

	protected void fillBody(IManagedForm managedForm, OMFormToolkit toolkit, Composite body) {
		
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		layout.makeColumnsEqualWidth = true;
		body.setLayout(layout);
		// Both halves share two equal-width columns. The left one stacks the SCM and trigger
		// sections, and the right one holds the command section.
		Composite left = FormUtils.createComposite(body, toolkit, 1, 1, false);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_BEGINNING);
		left.setLayoutData(gd);
		Composite right = FormUtils.createComposite(body, toolkit, 1, 1, false);
		gd = new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_BEGINNING);
		right.setLayoutData(gd);

		Composite infoComp = FormUtils.createSection(
				managedForm, toolkit, left,
				"SCM Configuration", 
				"This is where you can select or edit an SCM command.",
				2);
		
		Composite triggersComp = FormUtils.createSection(
				managedForm, toolkit, left,
				"Continuous Integration Trigger", 
				"",
				2);

		typeLBL = FormUtils.createOMLabel(infoComp, toolkit, 1, true, false);
		typeLBL.setText("Type:");
		typeCB = FormUtils.createOMCombo(infoComp, toolkit, 1, false);
		GridData typegridData = new GridData();
		typegridData.grabExcessHorizontalSpace = true;
		typegridData.horizontalAlignment = SWT.FILL;
		typeCB.setLayoutData(typegridData);
		
		buildMachineLBL = FormUtils.createOMLabel(triggersComp, toolkit, 1, true, false);
		buildMachineLBL.setText("CI Server:");
		buildMachineCB = FormUtils.createOMCombo(triggersComp, toolkit, 1, false);
		
		sourceDirFE = FormUtils.createFormEntry(triggersComp, toolkit,
				"Directory for check-out and monitoring on CI Server:", false);
		filterLBL = FormUtils.createOMLabel(triggersComp, toolkit, 1, true, false);
		filterLBL.setText("File extensions to monitor for changes in the check-out directory on CI Server:");
		GridData filterGD = new GridData();
		filterGD.grabExcessHorizontalSpace = false;
		filterGD.horizontalAlignment = GridData.HORIZONTAL_ALIGN_BEGINNING;
		filterGD.verticalAlignment = GridData.VERTICAL_ALIGN_END;
		filterGD.verticalIndent = 0;
		// Spanning both columns puts the filter text field on its own row below this long label.
		filterGD.horizontalSpan = 2;
		filterLBL.setLayoutData(filterGD);
		filterFE = FormUtils.createFormEntry(triggersComp, toolkit, 
				"", false);
		
	    Composite triggerCBComp = FormUtils.createComposite(triggersComp, toolkit, 2, 2, true);
		triggerLBL = FormUtils.createOMLabel(triggerCBComp, toolkit, 1, true, false);
		triggerLBL.setText("Trigger:");
		triggerCB = FormUtils.createOMCombo(triggerCBComp, toolkit, 1, false);
		GridData triggergridData = new GridData();
		triggergridData.grabExcessHorizontalSpace = true;
		triggergridData.horizontalAlignment = SWT.FILL;
		triggerCB.setLayoutData(triggergridData);
		timerFE = FormUtils.createFormEntry(triggerCBComp, toolkit, 
				"Number of minutes:", false);
		GridData timerFEGD = new GridData();
		timerFE.getText().setLayoutData(timerFEGD);

		
		// Filled later through setCommandUI with the chosen descriptor and the wrapper.
		cmdSection = new CICommandSection(managedForm, toolkit, right);
		
		populateTypeCB(adapter);
		input.setAdapter(adapter);
		initCIBuildServerCB();
		
		// The order of these items is what the index mapping in setCIType and commitCIType relies
		// on. Inserting or reordering an item shifts that mapping.
		triggerCB.add("Disable CI Build Trigger");
		triggerCB.add("Execute after a Quiet Period of X minutes");
		triggerCB.add("Execute every X minutes");
		triggerCB.select(0);
	}

	/**
	 * The same six controls appear in unregisterControls. Keep the two lists in step when adding a
	 * control.
	 */
	protected void registerControls() {
		registerControl(typeCB.getControl());
		registerControl(triggerCB.getControl());
		registerControl(buildMachineCB.getControl());
		registerControl(filterFE.getText());
		registerControl(sourceDirFE.getText());
		registerControl(timerFE.getText());
	}

	protected void unregisterControls() {
		unregisterControl(typeCB.getControl());
		unregisterControl(triggerCB.getControl());
		unregisterControl(buildMachineCB.getControl());
		unregisterControl(filterFE.getText());
		unregisterControl(sourceDirFE.getText());
		unregisterControl(timerFE.getText());
	}
	
	/**
	 * Puts "My Computer" at index 0, then the remote names in order. For example, names {"a","b"}
	 * gives {"My Computer","a","b"}, and null or empty gives just {"My Computer"}. setMachine
	 * falls back to index 0. On a DataException the error is logged and the combo is left
	 * unfilled.
	 */
	private void initCIBuildServerCB() {
		try {
			String[] names = WorkflowDataManager.getInstance().getRemoteBuildMachineNames();
			String[] newNames;
			if(names == null || names.length == 0) {
				newNames = new String[1];
				newNames[0] = "My Computer";
			}
			else {
				newNames = new String[names.length+1];
				newNames[0] = "My Computer";
				for(int i = 0; i < names.length; i++) {
					newNames[i+1] = names[i];
				}
			}
			buildMachineCB.setItems(newNames);
			buildMachineCB.select(0);
		}
		catch(DataException de) {
			Activator.log("Caught an exception while retrieving CI Build Machines from WorkflowDataManager.", IStatus.ERROR, de);
		}
    }


	protected void initListeners() {
		// The CI type is committed before the timer because commitTimer reads the type back from
		// the wrapper to decide whether minutes apply.
		triggerCB.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				fireSaveNeeded();
				commitCIType();
				commitTimer();
			}
		});
		
		buildMachineCB.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				fireSaveNeeded();
				commitBuildMachine();
			}
		});
		
		typeCB.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				fireSaveNeeded();
				commitType();
				// Shows the command fields for the descriptor just picked.
				setCommandUI((ActivityDescriptor)typeCB.getSelection());
			}
		});
		
		filterFE.setFormEntryListener(new FormEntryAdapter(this) {
			public void textValueChanged(FormEntry text) {
				commitSourceFilter();
			}
		});
		
		timerFE.setFormEntryListener(new FormEntryAdapter(this) {
			public void textValueChanged(FormEntry text) {
				// Same order as the trigger listener, so a minutes edit is stored against the
				// current trigger mode.
				commitCIType();
				commitTimer();
			}
		});
		
		sourceDirFE.setFormEntryListener(new FormEntryAdapter(this) {
			public void textValueChanged(FormEntry text) {
				commitBuildDir();
			}
		});
	
	}

	protected void castEditorInput(IEditorInput input) {
		
	}

	protected void update() {
		
		// Returns until the part's controls exist, since every setter below writes to widgets.
		if(!isInitialized())
			return;
		
		if(input != null)
			setAll(false);
		else {
			filterFE.setValue("",true);
			sourceDirFE.setValue("",true);
		}
	}
	
	/**
	 * Clears the combo first, so repeated calls replace the items instead of adding to them.
	 */
	private void populateTypeCB(String ciAdapter) {
		try {
			//get build plug-ins
			typeCB.removeAll();
			typeCB.setItems(WorkflowDataManager.getInstance().
					getActivityDescriptors(ciAdapter, false));
		}
		catch(DataException de) {
			Activator.log("Caught an exception while retrieving Plug-ins from WorkflowDataManager.", IStatus.ERROR, de);
		}
	}
	
	/**
	 * Pushes each wrapper value into its widget. onSave is passed through to every wrapper getter.
	 */
	public void setAll(boolean onSave) {
		setType(onSave);
		setSourceFilter(onSave);
		setBuildDir(onSave);
		setCIType(onSave);
		setTimer(onSave);
		setMachine(onSave);
	}

	private void setType(boolean onSave) {
		String type = "";
		try	{
			type = input.getType(onSave);
			// A null type leaves the combo and its error state as they are.
			if(type == null) return;
			typeLBL.clearError();
			removeError(typeCB);
			typeCB.select(typeCB.indexOf(type));
			// The instanceof check skips the command section when nothing matching is selected.
			if(typeCB.getSelection() instanceof ActivityDescriptor)
				setCommandUI((ActivityDescriptor)typeCB.getSelection());
		} catch (EditCheckException ece) {
			type = input.getCI().Type;
			typeLBL.showError(ece.getMessage());
			addError(typeCB, ece.getMessage());
		}
	}
	
	private void setSourceFilter(boolean onSave) {
		try {
			String filter = input.getSrcFilter(onSave);
			// A null filter leaves the field untouched. If validation fails, the raw stored
			// SourceFilter is shown instead, marked invalid.
			if(filter == null) return;
			filterFE.setValue(filter, true);
			filterFE.setValid();
			removeError(filterFE);
		} catch (EditCheckException ece) {
			filterFE.setValue(input.getCI().SourceFilter, true);
			filterFE.setInvalid(ece.getMessage());
			addError(filterFE, ece.getMessage());
		}
	}
	
	private void setTimer(boolean onSave) {
		try {
			String str = null;
			// Minutes are read only for the "timer" and "quietperiod" modes. For any other mode
			// str stays null and the field keeps its text.
			if(input.getCIType(onSave).equals("timer") ||
					input.getCIType(onSave).equals("quietperiod"))
				str = input.getCIMinutes(onSave);
			if(str == null) return;
			timerFE.setValue(str, true);
			timerFE.setValid();
			removeError(timerFE);
		} catch (EditCheckException ece) {
			timerFE.setValue(input.getCI().CIMinutes, true);
			timerFE.setInvalid(ece.getMessage());
			addError(timerFE, ece.getMessage());
		}
	}
	
	private void setMachine(boolean onSave) {
		try {
			int i = 0;
			// A null or empty machine selects index 0, the local "My Computer" entry. Validation
			// failures are ignored and the current selection is kept.
			if(input.getMachine(onSave) != null && input.getMachine(onSave).length() != 0) {
				i = buildMachineCB.indexOf(input.getMachine(onSave));
				buildMachineCB.select(i);
			}
			else
				buildMachineCB.select(0);
		} catch (EditCheckException ece) {
			
		}
	}
	
	private void setCIType(boolean onSave) {
		try {
			String str = input.getCIType(onSave);
			if(str == null) return;
			// Maps "timer" to index 2 and "quietperiod" to index 1. Any other value, or a
			// validation failure, shows index 0, "Disable CI Build Trigger".
			if(str.equals("timer"))
				triggerCB.select(2);
			else if(str.equals("quietperiod"))
				triggerCB.select(1);
			else
				triggerCB.select(0);
		} catch (EditCheckException ece) {
			triggerCB.select(0);
		}
	}
	
	private void setBuildDir(boolean onSave) {
		try {
			//get default directory from preferences
			String defaultOutputDirectory = "";
			// The "default_out_dir" preference, when set, is given to the wrapper as the fallback
			// directory. Otherwise the fallback is "".
			if(Activator.getInstance().getPreferenceStore().contains("default_out_dir"))
				defaultOutputDirectory = Activator.getInstance().getPreferenceStore().
				getString("default_out_dir");
			if(defaultOutputDirectory == null)
				defaultOutputDirectory = "";
			String str = input.getBuildDir(onSave, defaultOutputDirectory);
			if(str == null) str = "";
			sourceDirFE.setValue(str,true);
			sourceDirFE.setValid();
			removeError(sourceDirFE);
		} catch (EditCheckException ece) {
			sourceDirFE.setValue(input.getCI().BuildDirectory, true);
			sourceDirFE.setInvalid(ece.getMessage());
			addError(sourceDirFE, ece.getMessage());
		}
	}
	
	private void setCommandUI(ActivityDescriptor ad) {
		
		cmdSection.setInputs(ad, input);
		
	}
	
	/**
	 * Same ordering rule as the listeners: commitCIType runs before commitTimer. super.commit runs
	 * only after every field has been written.
	 */
	public void commit(boolean onSave) {
		commitBuildMachine();
		commitSourceFilter();
		commitBuildDir();
		commitType();
		commitCIType();
		commitTimer();	
		super.commit(onSave);
	}

	private void commitType() {
		try	{
			String type = typeCB.getSelectionString();
			input.setType(type);
			typeLBL.clearError();
			removeError(typeCB);
		} catch (EditCheckException ece) {
				typeLBL.showError(ece.getMessage());
				addError(typeCB, ece.getMessage());
		}
	}
	
	private void commitCIType() {
		try {
			int trigger = triggerCB.getSelectionIndex();
			// An index of -1, meaning nothing is selected, falls through to "disabled", just like
			// index 0.
			if(trigger == 1)
				input.setCIType("quietperiod");
			else if(trigger == 2)
				input.setCIType("timer");
			else
				input.setCIType("disabled");
		} catch (EditCheckException ece) {
			
		}
	}
	
	private void commitBuildMachine() {
		try {
			String machine = buildMachineCB.getSelectionString();
			input.setMachine(machine);
			buildMachineLBL.clearError();
			removeError(buildMachineCB);
		} catch (EditCheckException ece) {
			buildMachineLBL.showError(ece.getMessage());
			addError(buildMachineCB, ece.getMessage());
		}
	}

	private void commitSourceFilter() {
		try {
			input.setSourceFilter(filterFE.getValue());
			filterFE.setValid();
			removeError(filterFE);
		} catch (EditCheckException ece) {
			filterFE.setInvalid(ece.getMessage());
			addError(filterFE, ece.getMessage());
		}
	}
	
	private void commitBuildDir() {
		try {
			if(sourceDirFE!=null) {
				// The error is cleared up front, so only a failing setBuildDir leaves the field
				// marked invalid.
				sourceDirFE.setValid();
				removeError(sourceDirFE);
				// An empty entry is replaced by the "default_out_dir" preference before storing.
				// An empty field therefore becomes the default directory, both on screen and in
				// the model.
				if(sourceDirFE.getValue() == null ||
						sourceDirFE.getValue().length() == 0) {
					String dir =
						Activator.getInstance().getPreferenceStore().getString("default_out_dir");
					sourceDirFE.setValue(dir);
				}
				input.setBuildDir(sourceDirFE.getValue());
				sourceDirFE.setValid();
				removeError(sourceDirFE);
			}
		} catch (EditCheckException ece) {
			sourceDirFE.setInvalid(ece.getMessage());
			addError(sourceDirFE, ece.getMessage());
		}
	}

	private void commitTimer() {
		try {
			String ciType = input.getCIType(false);
			// The timer error is cleared before the mode check, so switching to "disabled" also
			// drops a stale minutes error.
			timerFE.setValid();
			removeError(timerFE);
			// For example, with ciType "disabled" nothing is written, and the stored CIMinutes
			// stays as it was.
			if(timerFE != null &&
					(ciType != null && 
					(ciType.equals("timer") ||
					ciType.equals("quietperiod")))) {
				input.setCIMinutes(timerFE.getValue());
				removeError(timerFE);
			}
		} catch (EditCheckException ece) {
			timerFE.setInvalid(ece.getMessage());
			addError(timerFE, ece.getMessage());
		}
	}

	public void selectionChanged(IFormPart part, ISelection selection) {
		// Assumes the selection is structured. The model is swapped and the widgets refreshed only
		// for a single CIWrapper that differs from the current one.
		IStructuredSelection ssel = (IStructuredSelection) selection;
		if (ssel.size() == 1 &&	ssel.getFirstElement() instanceof CIWrapper &&
				ssel.getFirstElement() != input) {
			input = (CIWrapper) ssel.getFirstElement();
			update();
		}
	}
	
	public void dispose() { }

	public boolean setFormInput(Object input) {
		// Returning false tells the managed form that this part did not take the object. The model
		// changes only through selectionChanged.
		return false;
	}

	public void modelChanged(IModelChangedEvent event) { }

}
