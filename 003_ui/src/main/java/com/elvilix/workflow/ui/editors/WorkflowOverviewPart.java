/*
 * Builds and runs an editor form page for a TaskListWrapper workflow. The left side holds the
 * general fields (public/private, name, build number, label and an Execute button) and a checkbox
 * table of execute machines; the right side holds an environment-variable section and five
 * schedule pattern fields. fillBody creates the widgets, initListeners wires them, update and
 * setAll copy model values into them, and the commit methods write widget values back, showing any
 * EditCheckException message as a field error. One rule runs through the table, the radio buttons
 * and update: when a machine named "My Computer" executes a public workflow, the schedule fields
 * are cleared and hidden. modelChanged turns model events into a table refresh, a name re-read or
 * a full update.
 */
package com.elvilix.workflow.ui.editors;

import com.elvilix.core.events.IModelChangedEvent;
import com.elvilix.core.exceptions.EditCheckException;
import com.elvilix.core.ui.OMContentProvider;
import com.elvilix.core.ui.OMFormToolkit;
import com.elvilix.core.ui.OMLabelProvider;
import com.elvilix.core.ui.controls.FormEntry;
import com.elvilix.core.ui.controls.FormEntryAdapter;
import com.elvilix.core.ui.controls.OMLabel;
import com.elvilix.core.ui.editors.FormUtils;
import com.elvilix.core.ui.editors.OMFormPart;
import com.elvilix.generated.Schedule;
import com.elvilix.workflow.core.IWorkflowConstants;
import com.elvilix.workflow.core.models.MachineInfoWrapper;
import com.elvilix.workflow.core.models.TaskListWrapper;
import com.elvilix.workflow.ui.WorkflowMessages;
import com.elvilix.workflow.ui.actions.ShowWorkflowLogsAction;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.forms.widgets.TableWrapData;
import org.eclipse.ui.forms.widgets.TableWrapLayout;

/**
 * This form page shows all the information about the workflow and allows the
 * user to edit the information from this page.
 */
public class WorkflowOverviewPart extends OMFormPart implements
      IWorkflowConstants {
   public static final String ID = "com.elvilix.workflow.ui.WorkflowOverviewPage";
   /**
    * Every model read and write on this page goes through this wrapper; it is assigned only in
    * castEditorInput.
    */
   TaskListWrapper input;
   Section schedsec;
   //default schedule patterns; a schedule matching all of them is shown as empty
   public static final String MINUTES_DEFAULT = "0";
   public static final String HOURS_DEFAULT = "*";
   public static final String DATES_DEFAULT = "*";
   public static final String MONTHS_DEFAULT = "*";
   public static final String WEEKDAYS_DEFAULT = "?";
   FormEntry nameFE;
   FormEntry numberFE;
   FormEntry labelFE;
   FormEntry minsFE;
   FormEntry hoursFE;
   FormEntry datesFE;
   FormEntry monthsFE;
   FormEntry weekdaysFE;
   Button publicRB;
   Button privateRB;
   Button executeBT;
   OMLabel schedmsg;
   EnvVarSection envVarSection;
   CheckboxTableViewer machineTableViewer;
   OMLabel machineTableLbl;
   /**
    * Cached Schedule that commitSchedule edits in place. It is replaced whenever setAll or
    * setSchedule reads the model, and it is set to null when all fields are blank, so the next
    * non-blank commit builds a new Schedule.
    */
   Schedule schedule;
   Composite scheduleSection;
   ShowWorkflowLogsAction showLogsAction;

   public WorkflowOverviewPart(IEditorInput input) {
      super(input, 2);
   }

   /**
    * Assert.isTrue throws when the input is not a TaskListWrapper, so the cast on the next line
    * never runs on a wrong type.
    */
   protected void castEditorInput(IEditorInput input) {
      Assert.isTrue((input instanceof TaskListWrapper),
            WorkflowMessages.workflow_editor_input_error);
      this.input = (TaskListWrapper) input;
   }

   protected void setPageTitle(ScrolledForm form) {
      form.setText(WorkflowMessages.workflow_overview_title);
   }

   /**
    * Builds two columns. The left column stacks the General Information and Execute Settings
    * sections, and the right column stacks the environment-variable and Schedule Information
    * sections. This method only creates widgets; their values come later from update.
    */
   protected void fillBody(IManagedForm managedForm, OMFormToolkit toolkit,
         Composite body) {
      Composite left = toolkit.createComposite(body);
      TableWrapLayout layout = new TableWrapLayout();
      layout.verticalSpacing = 20;
      left.setLayout(layout);
      TableWrapData td = new TableWrapData(TableWrapData.FILL_GRAB);
      left.setLayoutData(td);
      Composite overviewSection = FormUtils.createSection(managedForm, toolkit,
            left, "General Information",
            "This section describes general information about this Workflow.",
            2);
      Composite buttonComp = FormUtils.createComposite(overviewSection, toolkit,
            2, 2, true);
      publicRB = FormUtils.createButton(toolkit, buttonComp, "Public",
            SWT.RADIO, 1);
      privateRB = FormUtils.createButton(toolkit, buttonComp, "Private",
            SWT.RADIO, 1);
      nameFE = FormUtils.createFormEntry(overviewSection, toolkit,
            WorkflowMessages.workflow_name_lbl, false);
      numberFE = FormUtils.createFormEntry(overviewSection, toolkit,
            WorkflowMessages.job_number_lbl, false);
      // The "[0]" placeholder stays until setAll overwrites it with the model's build number.
      numberFE.setValue("[0]");
      numberFE.resetDirty(); //don't actually set this until the user changes it.
      labelFE = FormUtils.createFormEntry(overviewSection, toolkit,
            WorkflowMessages.job_label_lbl, false);
      //EXECUTE BUTTON LOCATED IN THE GENERAL INFORMATION SECTION
      Composite executeBtComp = FormUtils.createComposite(overviewSection,
            toolkit, 1, 2, true);
      // The cast of the button's layout data to TableWrapData relies on createButton assigning
      // that type. Setting right alignment with grabHorizontal pushes the button to the right edge
      // of its composite.
      executeBT = FormUtils.createButton(toolkit, executeBtComp, "Execute...",
            SWT.PUSH, 1);
      ((TableWrapData) executeBT.getLayoutData()).align = TableWrapData.RIGHT;
      ((TableWrapData) executeBT.getLayoutData()).grabHorizontal = true;
      Composite executeSection = FormUtils.createSection(managedForm, toolkit,
            left, "Execute Settings",
            "Change the settings to that affect execution of the Workflow.", 2);
      machineTableLbl = FormUtils.createOMLabel(executeSection, toolkit, 2,
            true, false);
      machineTableLbl.setText("Pools To Include In Full Workflow Execute:");
      String[] colNames = { "Execute", "Machine" };
      int[] colWidths = { 25, 75 };
      // The viewer's input is the TaskListWrapper, set in update. Its rows are MachineInfoWrapper
      // elements, which the check listener and commitExecuteMachines both cast to.
      machineTableViewer = FormUtils.createCheckboxTableViewer(executeSection,
            toolkit, 2, colNames, colWidths, 100,
            0, false);
      machineTableViewer.setContentProvider(new OMContentProvider());
      machineTableViewer.setLabelProvider(new OMLabelProvider());
      // Adds the two table columns, with widths of 25 and 150, after the viewer exists.
      configMachineTableColumns(machineTableViewer.getTable());
      FormUtils.createSpacer(toolkit, executeSection, 2);
      FormUtils.createComposite(overviewSection, toolkit, 2, 2, true);
      Composite right = toolkit.createComposite(body);
      layout = new TableWrapLayout();
      layout.verticalSpacing = 20;
      right.setLayout(layout);
      right.setLayoutData(new TableWrapData(TableWrapData.FILL_GRAB));
      // Add the envvar section to the right hand side
      envVarSection = new EnvVarSection(
            WorkflowMessages.ENVVAR_CONFIG_ENV,
            WorkflowMessages.ENVVAR_CONFIG_ENV_DESC,
            managedForm, toolkit, right);
      envVarSection.expandSection(true);
      scheduleSection = FormUtils
            .createSection(
                  managedForm,
                  toolkit,
                  right,
                  "Schedule Information",
                  "", 2);
      // The text of this label changes between the entry prompt and the "My Computer" notice in
      // enableSchedule.
      schedmsg = FormUtils.createOMLabel(scheduleSection, toolkit, 2, false,
            false);
      schedmsg
            .setText("Enter the date and time patterns for when the workflow will execute.");
      minsFE = FormUtils.createFormEntry(scheduleSection, toolkit,
            WorkflowMessages.mins_lbl, false);
      hoursFE = FormUtils.createFormEntry(scheduleSection, toolkit,
            WorkflowMessages.hours_lbl, false);
      datesFE = FormUtils.createFormEntry(scheduleSection, toolkit,
            WorkflowMessages.dates_lbl, false);
      monthsFE = FormUtils.createFormEntry(scheduleSection, toolkit,
            WorkflowMessages.months_lbl, false);
      weekdaysFE = FormUtils.createFormEntry(scheduleSection, toolkit,
            WorkflowMessages.weekdays_lbl, false);
   }

   /**
    * Clearing the table layout lets the widths given to setWidth apply directly. Each column is
    * inserted at index i, so the columns appear in array order.
    */
   private static void configMachineTableColumns(Table t) {
      t.setLayout(null);
      String[] colNames = { "Execute", "Machine" };
      int[] colWeights = { 25, 150 };
      for (int i = 0; i < colNames.length; i++) {
         TableColumn column = new TableColumn(t, SWT.LEFT, i);
         column.setText(colNames[i]);
         column.setWidth(colWeights[i]);
      }
   }

   /**
    * Registers each widget with OMFormPart. A FormEntry's button is registered only when the entry
    * has one. unregisterControls mirrors this list exactly, so any control added here must also be
    * added there.
    */
   protected void registerControls() {
	   
	   registerControl(this.publicRB);
	      registerControl(this.privateRB);
	      registerControl(this.executeBT);
	      registerControl(this.nameFE.getText());
	      if (this.nameFE.getButton() != null) {
	         registerControl(this.nameFE.getButton());
	      }
	      registerControl(this.numberFE.getText());
	      if (this.numberFE.getButton() != null) {
	         registerControl(this.numberFE.getButton());
	      }
	      registerControl(this.labelFE.getText());
	      if (labelFE.getButton() != null) {
	         registerControl(labelFE.getButton());
	      }
	      registerControl(this.minsFE.getText());
	      if (minsFE.getButton() != null) {
	         registerControl(minsFE.getButton());
	      }
	      registerControl(this.hoursFE.getText());
	      if (hoursFE.getButton() != null) {
	         registerControl(hoursFE.getButton());
	      }
	      registerControl(this.datesFE.getText());
	      if (datesFE.getButton() != null) {
	         registerControl(datesFE.getButton());
	      }
	      registerControl(this.monthsFE.getText());
	      if (monthsFE.getButton() != null) {
	         registerControl(monthsFE.getButton());
	      }
	      registerControl(this.weekdaysFE.getText());
	      if (weekdaysFE.getButton() != null) {
	         registerControl(weekdaysFE.getButton());
	      }
	      registerControl(this.machineTableViewer.getTable());

   }
   /**
    * Unregisters the same controls that registerControls registered, with the same null checks on
    * FormEntry buttons.
    */
   protected void unregisterControls() {
	   
	   unregisterControl(this.publicRB);
	      unregisterControl(this.privateRB);
	      unregisterControl(this.executeBT);
	      unregisterControl(this.nameFE.getText());
	      if (this.nameFE.getButton() != null) {
	         unregisterControl(this.nameFE.getButton());
	      }
	      unregisterControl(this.numberFE.getText());
	      if (this.numberFE.getButton() != null) {
	         unregisterControl(this.numberFE.getButton());
	      }
	      unregisterControl(this.labelFE.getText());
	      if (labelFE.getButton() != null) {
	         unregisterControl(labelFE.getButton());
	      }
	      unregisterControl(this.minsFE.getText());
	      if (minsFE.getButton() != null) {
	         unregisterControl(minsFE.getButton());
	      }
	      unregisterControl(this.hoursFE.getText());
	      if (hoursFE.getButton() != null) {
	         unregisterControl(hoursFE.getButton());
	      }
	      unregisterControl(this.datesFE.getText());
	      if (datesFE.getButton() != null) {
	         unregisterControl(datesFE.getButton());
	      }
	      unregisterControl(this.monthsFE.getText());
	      if (monthsFE.getButton() != null) {
	         unregisterControl(monthsFE.getButton());
	      }
	      unregisterControl(this.weekdaysFE.getText());
	      if (weekdaysFE.getButton() != null) {
	         unregisterControl(weekdaysFE.getButton());
	      }
	      unregisterControl(this.machineTableViewer.getTable());
   }

   /**
    * Name, label and each schedule field commit on every text change, and all five schedule fields
    * commit the whole schedule together. A build-number change goes through a confirmation dialog
    * instead of committing directly.
    */
   protected void initListeners() {
      // Execute casts the page's editor to WorkflowEditor, calls doExecute, then reruns update so
      // the page reflects any model change the execution made.
      executeBT.addSelectionListener(new SelectionAdapter() {
         public void widgetSelected(SelectionEvent e) {
            ((WorkflowEditor) getPage().getEditor()).doExecute();
            update();
         }
      });
      nameFE.setFormEntryListener(new FormEntryAdapter(this) {
         public void textValueChanged(FormEntry entry) {
            commitName();
         }
      });
      minsFE.setFormEntryListener(new FormEntryAdapter(this) {
         public void textValueChanged(FormEntry entry) {
            commitSchedule();
         }
      });
      hoursFE.setFormEntryListener(new FormEntryAdapter(this) {
         public void textValueChanged(FormEntry entry) {
            commitSchedule();
         }
      });
      datesFE.setFormEntryListener(new FormEntryAdapter(this) {
         public void textValueChanged(FormEntry entry) {
            commitSchedule();
         }
      });
      monthsFE.setFormEntryListener(new FormEntryAdapter(this) {
         public void textValueChanged(FormEntry entry) {
            commitSchedule();
         }
      });
      weekdaysFE.setFormEntryListener(new FormEntryAdapter(this) {
         public void textValueChanged(FormEntry entry) {
            commitSchedule();
         }
      });
      numberFE.setFormEntryListener(new FormEntryAdapter(this) {
         public void textValueChanged(FormEntry entry) {
            showResetPatternWarningDialog();
         }
      });
      labelFE.setFormEntryListener(new FormEntryAdapter(this) {
         public void textValueChanged(FormEntry entry) {
            commitLabel();
         }
      });
      // fireSaveNeeded runs before the try, so the editor is marked dirty even when the model
      // rejects the change. For "My Computer", a check on a public workflow hides the schedule; an
      // uncheck, or a check on a private workflow, shows it. If isPublicBuild or setExecute
      // throws, setExecute is skipped or fails, and the message appears on the table label
      // instead.
      machineTableViewer.addCheckStateListener(new ICheckStateListener() {
         public void checkStateChanged(CheckStateChangedEvent event) {
            fireSaveNeeded();
            try {
               String MachName = ((MachineInfoWrapper) event.getElement())
                     .getBuildMachine().getName();
               if (MachName.equals("My Computer") && input.isPublicBuild(false)
                     && event.getChecked()) {
                  enableSchedule(false);
               } else if (MachName.equals("My Computer")) {
                  enableSchedule(true);
               }
               ((MachineInfoWrapper) event.getElement())
                     .setExecute(event.getChecked());
               machineTableLbl.clearError();
            } catch (EditCheckException ece) {
               machineTableLbl.showError(ece.getMessage());
            }
         }
      });
      //Listener:  event is user clicking public radio button
      publicRB.addSelectionListener(new SelectionAdapter() {
         public void widgetSelected(SelectionEvent e) {
            fireSaveNeeded();
            commitPublic();
            /* Hide the schedule fields if "My Computer" is one of the
             * execute machines, otherwise show them.
             */
            MachineInfoWrapper[] executeMachines = input.getExecuteMachines();
            // A null machine list counts as no "My Computer" entry, so the schedule fields stay
            // visible.
            if (executeMachines != null) {
               boolean found = false;
               for (int i = 0; i < executeMachines.length; i++) {
                  String machineNameCheck = executeMachines[i].getBuildMachine()
                        .getName();
                  if (machineNameCheck.equals("My Computer")) {
                     found = true;
                     break;
                  }
               }
               if (found) {
                  enableSchedule(false);
               } else {
                  enableSchedule(true);
               }
            } else {
               enableSchedule(true);
            }
         }
      });
      //Listener: Event is user clicking private radio button
      privateRB.addSelectionListener(new SelectionAdapter() {
         public void widgetSelected(SelectionEvent e) {
            /* Hide the schedule fields if "My Computer" is one of the
             * execute machines, otherwise show them.
             */
            MachineInfoWrapper[] executeMachines = input.getExecuteMachines();
            if (executeMachines != null) {
               boolean found = false;
               for (int i = 0; i < executeMachines.length; i++) {
                  if (executeMachines[i].getBuildMachine().equals(
                        "My Computer")) {
                     found = true;
                     break;
                  }
               }
               if (found) {
                  enableSchedule(false);
               } else {
                  enableSchedule(true);
               }
            } else {
               enableSchedule(true);
            }
         }
      });
   }

   /**
    * With false, it blanks any schedule field that holds non-whitespace text, hides all five
    * fields and shows a notice. With true, it shows the fields and restores the prompt text, but
    * it does not restore values cleared earlier. Only non-blank fields are reset, so setValue is
    * not called on fields that are already empty.
    */
   void enableSchedule(boolean enable) {
      if (enable == false) {
         if (minsFE.getValue().trim().length() > 0) {
            minsFE.setValue("");
         }
         if (hoursFE.getValue().trim().length() > 0) {
            hoursFE.setValue("");
         }
         if (datesFE.getValue().trim().length() > 0) {
            datesFE.setValue("");
         }
         if (monthsFE.getValue().trim().length() > 0) {
            monthsFE.setValue("");
         }
         if (weekdaysFE.getValue().trim().length() > 0) {
            weekdaysFE.setValue("");
         }
         minsFE.setVisible(false);
         hoursFE.setVisible(false);
         datesFE.setVisible(false);
         monthsFE.setVisible(false);
         weekdaysFE.setVisible(false);
         schedmsg
               .setText("Public Workflows can not be schedule to run on \"My Computer\"");
      } else {
         minsFE.setVisible(true);
         hoursFE.setVisible(true);
         datesFE.setVisible(true);
         monthsFE.setVisible(true);
         weekdaysFE.setVisible(true);
         schedmsg
               .setText("Enter the date and time patterns for when the workflow will execute.");
      }
   }

   /**
    * setAll runs first, so when the schedule is then hidden, enableSchedule(false) clears the
    * schedule values that setAll just loaded. For example, a public workflow whose execute
    * machines include "My Computer" and a stored schedule of "15" minutes ends with blank, hidden
    * fields. When getExecuteMachines returns null, the check states and schedule visibility are
    * left as they were.
    */
   protected void update() {
      setAll(false);
      machineTableViewer.setInput(input);
      MachineInfoWrapper[] executeMachines = input.getExecuteMachines();
      if (executeMachines != null) {
         machineTableViewer.setCheckedElements(executeMachines);
         boolean found = false;
         for (int i = 0; i < executeMachines.length; i++) {
            String machineNameCheck = executeMachines[i].getBuildMachine()
                  .getName();
            if (machineNameCheck.equals("My Computer")) {
               found = true;
               break;
            }
         }
         // If isPublicBuild throws, the exception is swallowed and schedule visibility is left
         // unchanged.
         try {
            if (found == true && input.isPublicBuild(false)) {
               enableSchedule(false);
            } else {
               enableSchedule(true);
            }
         } catch (EditCheckException e) {
         }
      }
      envVarSection.update(input);
   }

   /**
    * Asks the user whether the existing build number pattern should be
    * overwritten by the entered build number.
    */
   private void showResetPatternWarningDialog() {
      // With no stored last build number (null or ""), the entered number is committed at once.
      // Otherwise the user is asked, with the cleaned last number in the message. Yes commits the
      // new number and then resets the pattern; no puts the stored pattern back into the field. An
      // EditCheckException is only printed to standard error, and the field is not marked.
      try {
         String lastBuildNumberPattern =
            input.getLastBuildNumber(false);
         if(lastBuildNumberPattern == null || lastBuildNumberPattern.equals(""))
         {
            commitNumber();
         } else {
            boolean changePattern = MessageDialog
                  .openQuestion(
                        getShell(),
                        WorkflowMessages.
                        workflow_build_number_overwritePatternTitle,
                        NLS
                              .bind(
                                    WorkflowMessages.
                                    workflow_build_number_overwritePatternQuestion,
                                    input.getCleanLastBuildNumber()));
            if (changePattern) {
               commitNumber();
               input.resetBuildNumberPattern();
            } else {
               numberFE.setValue(lastBuildNumberPattern);
            }
         }
      } catch (EditCheckException ece) {
         System.err.println(ece.getMessage());
      }
   }

   /**
    * Reads model values with the false flag and fills the entries and radio buttons. A stored
    * schedule of "0","*","*","*","?" and a null schedule both show five blank fields; one of
    * "30","2","*","*","?" is shown as is. Any exception ends the method quietly, so the fields
    * after the failing getter keep their previous values.
    */
   public void setAll(boolean onSave) {
      try {
         nameFE.setValue(input.getName(false), true);
         labelFE.setValue(input.getBuildLabel(false), true);
         numberFE.setValue(input.getBuildNumber(false), true);
         // Only the matching radio button is selected here. The other button is not explicitly
         // deselected by this code.
         if (input.isPublicBuild(false)) {
            publicRB.setSelection(true);
         } else {
            privateRB.setSelection(true);
         }
         if ((schedule = input.getSchedule(false)) != null) {
            if (schedule.getMinutes().equals(MINUTES_DEFAULT) && schedule.getHours().equals(HOURS_DEFAULT) &&
                  schedule.getDates().equals(DATES_DEFAULT) && schedule.getMonths().equals(MONTHS_DEFAULT) &&
                  schedule.getDays().equals(WEEKDAYS_DEFAULT)) {
               minsFE.setValue("", true);
               hoursFE.setValue("", true);
               datesFE.setValue("", true);
               monthsFE.setValue("", true);
               weekdaysFE.setValue("", true);
            } else {
               minsFE.setValue(schedule.getMinutes(), true);
               hoursFE.setValue(schedule.getHours(), true);
               datesFE.setValue(schedule.getDates(), true);
               monthsFE.setValue(schedule.getMonths(), true);
               weekdaysFE.setValue(schedule.getDays(), true);
            }
         } else {
            minsFE.setValue("", true);
            hoursFE.setValue("", true);
            datesFE.setValue("", true);
            monthsFE.setValue("", true);
            weekdaysFE.setValue("", true);
         }
      }
      catch (Exception e) {
      }
   }

   /**
    * Re-reads the name with the true flag. On EditCheckException it shows the raw name from the
    * underlying task list and marks the entry invalid, both in the entry and in the form's error
    * list.
    */
   private void setName() {
      try {
         nameFE.setValue(input.getName(true), true);
         nameFE.setValid();
         removeError(nameFE);
      } catch (EditCheckException ece) {
         nameFE.setValue(input.getTaskList().getName(), true);
         nameFE.setInvalid(ece.getMessage());
         addError(nameFE, ece.getMessage());
      }
   }

   /**
    * Same pattern as setName, applied to the build number: on error it falls back to the task
    * list's raw build number.
    */
   private void setBuildNumber() {
      try {
         numberFE.setValue(input.getBuildNumber(true), true);
         numberFE.setValid();
         removeError(numberFE);
      } catch (EditCheckException ece) {
         numberFE.setValue(input.getTaskList().getBuildNumber(), true);
         numberFE.setInvalid(ece.getMessage());
         addError(numberFE, ece.getMessage());
      }
   }

   /**
    * Same pattern as setName, applied to the build label: on error it falls back to the task
    * list's raw build label.
    */
   private void setBuildLabel() {
      try {
         labelFE.setValue(input.getBuildLabel(true), true);
         labelFE.setValid();
         removeError(labelFE);
      } catch (EditCheckException ece) {
         labelFE.setValue(input.getTaskList().getBuildLabel(), true);
         labelFE.setInvalid(ece.getMessage());
         addError(labelFE, ece.getMessage());
      }
   }

   /**
    * On EditCheckException the radio buttons are left as they are, and only the error is recorded
    * against publicRB.
    */
   private void setPublic() {
      try {
         if (input.isPublicBuild(true)) {
            publicRB.setSelection(true);
         } else {
            privateRB.setSelection(true);
         }
         removeError(publicRB);
      } catch (EditCheckException ece) {
         addError(publicRB, ece.getMessage());
      }
   }

   /**
    * Applies the same default-to-blank mapping as setAll, but reads with the true flag. An
    * EditCheckException marks all five fields invalid with the same message, because the schedule
    * is validated as a whole.
    */
   private void setSchedule() {
      try {
         if ((schedule = input.getSchedule(true)) != null) {
            if (schedule.getMinutes().equals(MINUTES_DEFAULT) && schedule.getHours().equals(HOURS_DEFAULT) &&
                  schedule.getDates().equals(DATES_DEFAULT) && schedule.getMonths().equals(MONTHS_DEFAULT) &&
                  schedule.getDays().equals(WEEKDAYS_DEFAULT)) {
               minsFE.setValue("", true);
               hoursFE.setValue("", true);
               datesFE.setValue("", true);
               monthsFE.setValue("", true);
               weekdaysFE.setValue("", true);
            } else {
               minsFE.setValue(schedule.getMinutes(), true);
               hoursFE.setValue(schedule.getHours(), true);
               datesFE.setValue(schedule.getDates(), true);
               monthsFE.setValue(schedule.getMonths(), true);
               weekdaysFE.setValue(schedule.getDays(), true);
            }
         } else {
            minsFE.setValue("", true);
            hoursFE.setValue("", true);
            datesFE.setValue("", true);
            monthsFE.setValue("", true);
            weekdaysFE.setValue("", true);
         }
      } catch (EditCheckException ece) {
         minsFE.setInvalid(ece.getMessage());
         addError(minsFE, ece.getMessage());
         hoursFE.setInvalid(ece.getMessage());
         addError(hoursFE, ece.getMessage());
         datesFE.setInvalid(ece.getMessage());
         addError(datesFE, ece.getMessage());
         monthsFE.setInvalid(ece.getMessage());
         addError(monthsFE, ece.getMessage());
         weekdaysFE.setInvalid(ece.getMessage());
         addError(weekdaysFE, ece.getMessage());
      }
   }

   @Override
   public void commit(boolean onSave) {
      commitName();
      commitNumber();
      commitLabel();
      commitPublic();
      commitSchedule();
      commitExecuteMachines();
      super.commit(onSave);
   }

   /**
    * Stores the raw entry text. A validation failure keeps the text in the field but marks it
    * invalid and adds a form error.
    */
   private void commitName() {
      try {
         input.setName(nameFE.getValue());
         nameFE.setValid();
         removeError(nameFE);
      } catch (EditCheckException ece) {
         nameFE.setInvalid(ece.getMessage());
         addError(nameFE, ece.getMessage());
      }
   }

   /**
    * Writes the entry text as the build number without checking the stored pattern;
    * showResetPatternWarningDialog is the path that asks first.
    */
   private void commitNumber() {
      try {
         input.setBuildNumber(numberFE.getValue());
         numberFE.setValid();
         removeError(numberFE);
      } catch (EditCheckException ece) {
         numberFE.setInvalid(ece.getMessage());
         addError(numberFE, ece.getMessage());
      }
   }

   private void commitLabel() {
      try {
         input.setLabel(labelFE.getValue());
         labelFE.setValid();
         removeError(labelFE);
      } catch (EditCheckException ece) {
         labelFE.setInvalid(ece.getMessage());
         addError(labelFE, ece.getMessage());
      }
   }

   /**
    * Private is stored as public being false, because only publicRB's selection is read.
    */
   private void commitPublic() {
      try {
         input.setPublic(publicRB.getSelection());
         removeError(publicRB);
      } catch (EditCheckException ece) {
         addError(publicRB, ece.getMessage());
      }
   }

   /**
    * Writes each row's check state to its MachineInfoWrapper and skips rows whose data is of
    * another type. The first EditCheckException ends the loop, leaving later rows unwritten, and
    * shows its message on the table label.
    */
   private void commitExecuteMachines() {
      try {
         TableItem[] items = machineTableViewer.getTable().getItems();
         for (int i = 0; i < items.length; i++) {
            if (items[i].getData() instanceof MachineInfoWrapper) {
               ((MachineInfoWrapper) items[i].getData()).setExecute(items[i]
                     .getChecked());
            }
         }
         machineTableLbl.clearError();
      } catch (EditCheckException ece) {
         machineTableLbl.showError(ece.getMessage());
      }
   }

   /**
    * Trims all five fields. If all are blank, the model schedule and the cache are set to null and
    * errors are cleared, and the method returns before fireSaveNeeded. Otherwise the cached
    * Schedule is reused or created and receives all five values, blanks included: minutes "15"
    * with the rest blank gives a Schedule of "15","","","","".
    */
   private void commitSchedule() {
      try {
         String mins = minsFE.getValue().trim();
         String hours = hoursFE.getValue().trim();
         String dates = datesFE.getValue().trim();
         String months = monthsFE.getValue().trim();
         String weekdays = weekdaysFE.getValue().trim();
         if (mins.length() == 0 && hours.length() == 0 && dates.length() == 0
               && months.length() == 0 && weekdays.length() == 0) {
            mins = MINUTES_DEFAULT;
            hours = HOURS_DEFAULT;
            dates = DATES_DEFAULT;
            months = MONTHS_DEFAULT;
            weekdays = WEEKDAYS_DEFAULT;
            schedule = null;
            input.setSchedule(null);
            minsFE.setValid();
            removeError(minsFE);
            hoursFE.setValid();
            removeError(hoursFE);
            datesFE.setValid();
            removeError(datesFE);
            monthsFE.setValid();
            removeError(monthsFE);
            weekdaysFE.setValid();
            removeError(weekdaysFE);
            return;
         } else {
            if (schedule == null) {
               schedule = new Schedule();
            }
            schedule.setMinutes(mins);
            schedule.setHours(hours);
            schedule.setDates(dates);
            schedule.setMonths(months);
            schedule.setDays(weekdays);
            // Errors are cleared before setSchedule runs. If setSchedule then throws, the catch
            // marks all five fields invalid again.
            minsFE.setValid();
            removeError(minsFE);
            hoursFE.setValid();
            removeError(hoursFE);
            datesFE.setValid();
            removeError(datesFE);
            monthsFE.setValid();
            removeError(monthsFE);
            weekdaysFE.setValid();
            removeError(weekdaysFE);
            input.setSchedule(schedule);
         }
      } catch (EditCheckException ece) {
         minsFE.setInvalid(ece.getMessage());
         addError(minsFE, ece.getMessage());
         hoursFE.setInvalid(ece.getMessage());
         addError(hoursFE, ece.getMessage());
         datesFE.setInvalid(ece.getMessage());
         addError(datesFE, ece.getMessage());
         monthsFE.setInvalid(ece.getMessage());
         addError(monthsFE, ece.getMessage());
         weekdaysFE.setInvalid(ece.getMessage());
         addError(weekdaysFE, ece.getMessage());
      }
      // This call is reached after the non-blank path, whether setSchedule succeeded or failed.
      fireSaveNeeded();
   }

   /**
    * Ignores events after the page or the table is disposed, and events whose provider is not a
    * TaskListWrapper. Change types 1 and 2 refresh the table and return at once. Type 0 with
    * property "Name" re-reads the name. Type 5 from this page's input reruns update and returns.
    * An event with no changed objects does nothing, whatever its type.
    */
   public void modelChanged(IModelChangedEvent event) {
     if (this.isDisposed()) {
         return;
      }
     if(machineTableViewer.getTable().isDisposed()) {
        return;
     }
      if (event.getChangeProvider() instanceof TaskListWrapper) {
         Object[] changed = event.getChangedObjects();
         for (int i = 0; i < changed.length; i++) {
            switch (event.getChangeType()) {
            case 1:
               if (!this.machineTableViewer.getTable().isDisposed()) {
                  machineTableViewer.refresh();
               }
               return;
            case 2:
               if (!this.machineTableViewer.getTable().isDisposed()) {
                  machineTableViewer.refresh();
               }
               return;
            }
            // The change type does not vary inside the loop, so a type 0 "Name" event calls
            // setName once for each changed object.
            if (event.getChangeType() == 0
                  && event.getChangedProperty().equals("Name")) {
               setName();
            }
            if (event.getChangeType() == 5
                  && event.getChangeProvider() == input) {
               update();
               return;
            }
         }
      }
   }

}
