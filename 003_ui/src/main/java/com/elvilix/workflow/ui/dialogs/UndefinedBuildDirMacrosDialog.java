/*
 * Collects values for macros that have none, grouped by machine, and writes them into the
 * workflow's machines as environment variables. The constructor adds one browse field per macro
 * string in the machine-to-macros table. okPressed then replaces each machine's Vector of macro
 * strings with a Vector of EnvVar built from those fields. getResolvedTaskList must be called
 * after that: it merges the new EnvVars into each named machine, working on a deep copy unless
 * saving is forced or chosen.
 */
package com.elvilix.workflow.ui.dialogs;

import com.elvilix.core.ui.dialogs.OMDialog;
import com.elvilix.generated.EnvVar;
import com.elvilix.generated.MachineInfo;
import com.elvilix.generated.TaskList;
import com.elvilix.integration.OMMacroConstants;
import com.elvilix.workflow.core.models.TaskListWrapper;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.eclipse.swt.widgets.Shell;

public class UndefinedBuildDirMacrosDialog extends OMDialog implements
        OMMacroConstants
{

    /**
     * Macro strings of the machine last processed by setEnvHash.
     */
    Vector undefined;

    /**
     * EnvVars built by the latest getDefinedEnvVars call; replaced on every call.
     */
    Vector envVars;

    TaskListWrapper tlWrapper;

    /**
     * The caller's table itself, returned by getDefinedEnvVarHash: it maps machine name to a
     * Vector of macro Strings until OK, then to a Vector of EnvVar.
     */
    Hashtable machineNameToUndefined;

    /**
     * When true, getResolvedTaskList edits the wrapper's own TaskList and calls
     * restoreOriginalObject regardless of the save checkbox.
     */
    boolean forceSave;

    public static final String EXECUTE_MSG = "One or more parameters in the Workflow"
            + " that you are attempting to execute contain Macro references"
            + " that do not have associated values."
            + " Please define values for all of the following macros:";

    public static final String SAVE_MSG = "One or more parameters in the Workflow"
            + " that you are attempting to save contain Macro references"
            + " that do not have associated values."
            + " Because the Workflow is set to execute on a schedule all the"
            + " macro references must be defined prior to saving:";

    private static final String SAVE_LBL = "Save as Environment "
            + "Variables in the Workflow";

    private static final String STORE_LBL = "Store in user preferences as "
            + "Custom Macros";

    /**
     * Constructs a new UndefinedBuildDirMacrosDialog.
     * 
     * @param shell
     *            the parent dialog
     * @param message
     *            the message indicating whether the Workflow is being saved or
     *            executed
     * @param taskListWrapper
     *            the resolved TaskListWapper
     * @param machineNameToUndefinedParam
     *            Hashtable of machine name to Vector containing the String
     *            representations of the undefined macros
     * @param forceSave
     *            indicates whether the TaskList should be saved without needing
     *            the user to choose
     */
    public UndefinedBuildDirMacrosDialog(Shell shell, String message,
            TaskListWrapper taskListWrapper,
            Hashtable machineNameToUndefinedParam, boolean forceSave)
    {
        super(shell, "Undefined Variables", message);

        if (taskListWrapper == null || machineNameToUndefinedParam == null)
        {
            this.cancelPressed();
        }

        this.tlWrapper = taskListWrapper;
        this.machineNameToUndefined = machineNameToUndefinedParam;
        this.forceSave = forceSave;

        Enumeration en = this.machineNameToUndefined.keys();
        while (en.hasMoreElements())
        {
            String machineName = (String) en.nextElement();
            Vector undefined = (Vector) this.machineNameToUndefined
                    .get(machineName);
            for (int i = 0; i < undefined.size(); i++)
            {
                String macro = (String) undefined.elementAt(i);
                // Each field is keyed by the raw macro text, which getDefinedEnvVars later uses to
                // read the entered value.
                this.addBrowseField(macro, null, false, 250);
            }
        }
    }

    private void setEnvHash()
    {
        Enumeration en = this.machineNameToUndefined.keys();
        while (en.hasMoreElements())
        {
            String machineName = (String) en.nextElement();
            this.undefined = (Vector) this.machineNameToUndefined
                    .get(machineName);
            Vector defined = this.getDefinedEnvVars(this.undefined);
            if (defined != null)
            {
                // Replacing the value of an existing key leaves the key set, and so this
                // enumeration, unchanged.
                this.machineNameToUndefined.put(machineName, defined);
            }
        }
    }

    public Hashtable getDefinedEnvVarHash()
    {
        return this.machineNameToUndefined;
    }

    private Vector getDefinedEnvVars(Vector undefinedParam)
    {
        this.envVars = new Vector();
        String key, value;
        for (int i = 0; i < undefinedParam.size(); i++)
        {
            key = (String) undefinedParam.elementAt(i);
            // The value is read under the raw macro text, before the key is stripped below.
            value = this.getStringValue(key);
            // Abstract Macro Entry
            if (key.startsWith("$("))
            {
                key = key.substring("$(".length());
            }
            if (key.endsWith(")"))
            {
                key = key.substring(0,
                        key.length() - ")".length());
            }

            // For example "$(BUILD_DIR)" becomes an EnvVar of type Set with key "BUILD_DIR" and
            // the entered value; text without the $( ) wrapper is kept as is.
            EnvVar envVar = new EnvVar();
            envVar.setType("Set");
            envVar.setKey(key);
            envVar.setValue(value);
            envVars.addElement(envVar);
        }
        return (envVars);
    }

    public boolean shouldSaveTaskList()
    {
        return this.getCheckedValue(this.SAVE_LBL);
    }

    public boolean shouldStoreMacros()
    {
        return this.getCheckedValue(this.STORE_LBL);
    }

    /**
     * @return TaskList copy with all undefined macros assigned values
     */
    public TaskList getResolvedTaskList()
    {
        TaskList tl = this.tlWrapper.getTaskList();
        TaskList cleanTaskList = tl;
        
        // A null or empty table gives null rather than a TaskList.
        if (this.getDefinedEnvVarHash() == null || this.getDefinedEnvVarHash().size() <= 0)
        	return null;

        /* work on a copy unless the task list is to be saved */
        if (!this.forceSave && !this.shouldSaveTaskList())
        {
            // Without saving, the merge below works on this copy instead of the wrapper's
            // TaskList.
            cleanTaskList = tl.deepCopy();
        }

        Enumeration en = this.getDefinedEnvVarHash().keys();
        while (en.hasMoreElements())
        {
            String machineName = (String) en.nextElement();
            Vector defined = (Vector) this.getDefinedEnvVarHash().get(
                    machineName);
            if (defined != null)
            {
                MachineInfo mi = cleanTaskList.getMachineFromName(machineName);
                // Machines named in the table but absent from the TaskList are skipped.
                if(mi == null)
                	continue;
                // The cast to EnvVar in collapseOldNewEnvVars needs okPressed to have run first;
                // before it the vectors still hold macro Strings.
                EnvVar[] evArray = this.collapseOldNewEnvVars(defined,
                        mi.getEnvVars());
                mi.setEnvVars(evArray);
            }
        }

        /* save the task list if desired */
        if (this.forceSave || this.shouldSaveTaskList())
        {
            this.tlWrapper.restoreOriginalObject();
        }
        return (cleanTaskList);
    }

    /**
     * Merges new and old variables, new first, dropping old entries whose key matches a new one.
     * For example, new [A=1] and old [A=0, B=2] give [A=1, B=2]. Both inputs are changed: matching
     * slots of oldEvArray are set to null and the surviving old entries are appended to
     * newEnvVars.
     */
    EnvVar[] collapseOldNewEnvVars(Vector newEnvVars, EnvVar[] oldEvArray)
    {
        for (int j = 0; j < newEnvVars.size(); j++)
        {
            if (oldEvArray != null)
                for (int k = 0; k < oldEvArray.length; k++)
                {
                    if (oldEvArray[k] != null
                            && oldEvArray[k].getKey().equals(
                                    ((EnvVar) newEnvVars.elementAt(j))
                                            .getKey()))
                    {
                        oldEvArray[k] = null;
                    }
                }
        }
        if (oldEvArray != null)
            for (int k = 0; k < oldEvArray.length; k++)
            {
                if (oldEvArray[k] != null)
                    newEnvVars.addElement(oldEvArray[k]);
            }
        EnvVar[] newEvArray = new EnvVar[newEnvVars.size()];
        newEnvVars.toArray(newEvArray);
        return newEvArray;
    }

    /**
     * If 'OK' has been pressed then the generated object is set.
     */
    protected void okPressed()
    {
        // The field values are turned into EnvVars only once OK is pressed, after the superclass
        // has handled it.
        super.okPressed();
        this.setEnvHash();
    }
}
