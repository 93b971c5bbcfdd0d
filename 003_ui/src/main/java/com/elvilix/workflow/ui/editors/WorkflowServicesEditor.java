/*
 * Form editor for a TaskListWrapper, with an overview page at index 0 and an activities page at
 * index 1. castEditorInput stores the task list and, on a separate thread, asks
 * WorkflowDataManager for the adapter list. doSave commits and validates every page first. For a
 * scheduled workflow it then makes the user resolve undefined build-directory macros, stamps the
 * preferred default output directory onto the task list, saves it and refreshes the title. Save
 * failures reveal the failing object or show an error dialog.
 */
package com.elvilix.workflow.ui.editors;

import com.elvilix.core.events.IModelChangedEvent;
import com.elvilix.core.exceptions.DataException;
import com.elvilix.core.exceptions.EditCheckException;
import com.elvilix.core.privileges.EnablementFactory;
import com.elvilix.core.ui.UIUtils;
import com.elvilix.core.ui.editors.OMFormEditor;
import com.elvilix.workflow.core.WorkflowDataManager;
import com.elvilix.workflow.core.models.TaskListWrapper;
import com.elvilix.workflow.ui.Activator;
import com.elvilix.workflow.ui.WorkflowMessages;
import com.elvilix.workflow.ui.dialogs.UndefinedBuildDirMacrosDialog;

import java.util.Hashtable;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.PartInitException;

/**
 * This is the main entry point of the Workflow Editor.
 */
public class WorkflowServicesEditor extends OMFormEditor {

    public static final String ID = "com.elvilix.workflow.ui.WorkflowServicesEditor";

    TaskListWrapper taskListW;

    protected IEditorInput unmarshallTgtFile(String tgtFile) {
        return null;
    }

    /**
     * Rejects any input that is not a TaskListWrapper through an assertion before casting.
     */
    protected void castEditorInput(IEditorInput input) {
        Assert.isTrue(input instanceof TaskListWrapper,
                WorkflowMessages.workflow_editor_input_error);
        taskListW = (TaskListWrapper) input;
        new Thread() {
            public void run() {
                try {
                    WorkflowDataManager.getInstance().getAdapters(
                            true);
                } catch (DataException e) {
                    // Ignored; this only preloads the adapters.
                }
            }
        }.start();
    }

    /**
     * Strips every "workflow services/" from the task list name for the tab title. For example,
     * "workflow services/Nightly" becomes "Nightly", and read-only becomes "Nightly(Read-only)"
     * with no space. Does nothing when no input has been cast yet.
     */
    protected void setEditorTitle(boolean readOnly) {
        if (taskListW != null) {
            setPartName(readOnly ? taskListW.getName().replaceAll(
                    "workflow services/", "")
                    + "(Read-only)" : taskListW.getName().replaceAll(
                    "workflow services/", ""));
        }
    }

    /**
     * Page order sets the indices: set2ConfigurationPage relies on the overview being page 0. If a
     * page fails to initialise, the pages after it are skipped and the error is logged.
     */
    protected void addPages() {
        try {
            addPage(new WorkflowServicesOverviewPage(this));
            addPage(new WorkflowServicesActivitiesPage(this));
        } catch (PartInitException e) {
            Activator.log(
                    WorkflowMessages.WorkflowEditor_INIT_EXCEPTION,
                    IStatus.ERROR, e);
        }
    }

    public void set2ConfigurationPage() {
        setActivePage(0);
    }

    public void modelChanged(IModelChangedEvent event) {
        if (isDisposed()) {
            return;
        }
        super.modelChanged(event);
    }

    /**
     * Pages are committed before validation so the checks see the latest edits. A workflow counts
     * as scheduled when its schedule name is non-null and non-empty; only then are macros checked,
     * and an unresolved result keeps the editor dirty without saving. If the default_out_dir
     * preference is absent, the task list gets an empty default build directory.
     */
    public void doSave(final IProgressMonitor monitor) {
        commitFormPages(true);
        if (validateFormPages(true)) {
            try {
                taskListW.getOriginalName();
                taskListW.getName(false);
                // Check to see if for scheduling
                if (taskListW.getScheduleName(false) != null
                        && !taskListW.getScheduleName(false).equals("")) {
                    // Check for undefined macros in dir paths
                    // if found prompt the user to resolve them.
                    // if they are not resolved, do not save
                    if (!resolveUndefindedMacros(taskListW, null)) {
                        forceSaveNeeded();
                        return;
                    }
                }
                String defaultOutDir = "";
                // check if default out dir for pref is set then attached it to
                // taskListW
                if (Activator.getInstance().getPreferenceStore().contains(
                        "default_out_dir")) {
                    defaultOutDir = Activator.getInstance()
                            .getPreferenceStore().getString(
                                    "default_out_dir");
                }
                taskListW.defaultBuildDir = defaultOutDir;

                taskListW.doSave();

                // The title is recomputed after the save from the current write permission.
                setEditorTitle(!EnablementFactory.canWrite(taskListW));
            } catch (EditCheckException ece) {
                revealInputObject(ece.getFailedObject());
                DisplaySaveErrors(
                        WorkflowMessages.WorkflowEditor_SAVE_ERROR, ece);
            } catch (DataException de) {
                Activator
                        .log(WorkflowMessages.WorkflowEditor_SAVE_ERROR_MSG,
                                IStatus.WARNING, de);
                MessageDialog.openError(getSite().getShell(),
                        WorkflowMessages.WorkflowEditor_SAVE_ERROR,
                        WorkflowMessages.WorkflowEditor_SAVE_ERROR_MSG + "\n" + de.getMessage());
            }
        } else {
            // Marks the task list as having errors and jumps to the first invalid page before
            // listing the problems.
            taskListW.hasErrors = true;
            setActivePage(getFirstInvalidPage());
            DisplaySaveErrors();
        }
    }

    /**
     * Returns false when there is no task list to check, true when no undefined macros are found,
     * and otherwise true only if the dialog is neither cancelled nor left without a resolved task
     * list. doSave passes a null machine name. The dialog opens through syncExec so it always runs
     * on the display thread.
     */
    private boolean resolveUndefindedMacros(TaskListWrapper tlWrapper, String machineName) {
        if (tlWrapper == null || tlWrapper.getTaskList() == null)
            return false;
        // Undefined macros in build directory of activity are marked so user
        // can change them.
        Hashtable machineNameToUndefined = tlWrapper
                .editCheckUndefinedMacroInBuildDirHash(machineName);
        if (machineNameToUndefined != null
                && machineNameToUndefined.size() > 0) {
            final UndefinedBuildDirMacrosDialog dialog = new UndefinedBuildDirMacrosDialog(
                    UIUtils.getActiveWorkbenchShell(), "One or more "
                            + "parameters in the Workflow that you are "
                            + "attempting to save contain Macro references "
                            + "that do not have associated values. "
                            + "Because "
                            + "the Workflow is set to execute on a "
                            + "schedule all "
                            + "the macro references must be defined prior "
                            + "to saving:", tlWrapper,
                    machineNameToUndefined, true);
            // A cancelled dialog or unresolved macros mean no save.
            Display.getDefault().syncExec(new Runnable() {
                public void run() {
                    dialog.open();
                }
            });

            if (dialog.getReturnCode() == Window.CANCEL) {
                return false;
            }
            if (dialog.getResolvedTaskList() == null) {
                return false;
            }
        }
        return true;

    }



}
