package com.elvilix.workflow.core.models;

import com.elvilix.core.Utils;
import com.elvilix.core.exceptions.DataException;
import com.elvilix.core.exceptions.EditCheckException;
import com.elvilix.core.models.DataObject;
import com.elvilix.core.models.DataParent;
import com.elvilix.generated.ActivityDescriptor;
import com.elvilix.generated.ContinuousIntegration;
import com.elvilix.generated.EnvVar;
import com.elvilix.generated.GUIComponent;
import com.elvilix.workflow.core.Activator;
import com.elvilix.workflow.core.WorkflowDataManager;

import java.awt.TextArea;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IPersistableElement;

/**
 * Wrapper class for the Continuous Integration settings of a Workflow.
 *
 */
public class CIWrapper extends DataParent implements IBuildDirValidator
{

    private final ContinuousIntegration CI;

    private final DataObject parent;

    private String prevName = "";

    private ContinuousIntegration dirtyCI;

    private Hashtable dirtyActDescToCmdHash;

    ActivityDescriptor activityDesc;

    String unreplacedCommandString;

    Vector commandGuiElements;

    Vector commandGuiObjects;

    Hashtable oldCmdElementsHash;

    boolean canEdit;

    Text activityNameEF;

    ResolvedCommandTextArea resolvedCommandField;

    boolean validatedAdapterAndType = false;

    /**
     * Constructs a new CI object using the specified parent and model.
     * @param parent The parent Wrapper.
     * @param CI The CI model.
     */
    public CIWrapper(DataParent parent, ContinuousIntegration CI)
    {
        super(parent, CI.WorkflowName);
        this.parent = parent;
        this.CI = CI;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.elvilix.core.models.DataParent#getName()
     */
    public String getName()
    {
        // Any failure while reading the source filter shows as an empty name.
        try
        {
            return getSrcFilter(false);
        }
        catch (Exception e)
        {
            return "";
        }
    }

    /**
     * The flag is set before any work, so this runs at most once, even when it returns early. It
     * may rewrite Adapter and Type directly on the model, bypassing the dirty state and change
     * events.
     */
    private void validateAdapterAndType(ContinuousIntegration CI)
    {
        validatedAdapterAndType = true;
        if (CI.Adapter == null || CI.Type == null)
        {
            return;
        }

        Vector descriptors = null;
        try
        {
            descriptors =
                    WorkflowDataManager.getInstance().getActivityDescriptors(CI.Adapter, false);
        }
        catch (DataException e)
        {
            Activator
                    .log("Caught DataException while validating the Activity Plugin for \"" + CI.WorkflowName + "\". The Activity Plugin will be reset to default.");
            try
            {
                descriptors =
                        WorkflowDataManager.getInstance().getActivityDescriptors(
                                "Elvilix", false);
                // An adapter that cannot be loaded is replaced by "Elvilix", and its descriptors
                // are used for the Type lookup.
                CI.Adapter = "Elvilix";
            }
            catch (DataException e1)
            {
                descriptors = null;
            }

        }

        // If Type names one of the adapter's descriptors, nothing is converted.
        if (descriptors != null && descriptors.size() > 0)
        {
            for (int i = 0; i < descriptors.size(); i++)
            {
                ActivityDescriptor ad = (ActivityDescriptor)descriptors.elementAt(i);
                if (CI.Type.equals(ad.getName()))
                {
                    return;
                }
            }
        }

        Activator
                .log("No Activity Descriptors found while validating the Activity Plugin for \"" + CI.WorkflowName + "\". The Activity Plugin conversion will be attempted.");

        // Spaces become underscores in the key. For example, Adapter "My Tool" and Type "Get
        // Latest" give activity.conversions.My_Tool.Get_Latest.
        String key =
                "activity.conversions." + CI.Adapter.replace(' ', '_') + "."
                        + CI.Type.replace(' ', '_');

        String val =
                Utils.getPluginPropertiesString(Activator.getDefault().getBundle(), key);

        if (val == null)
        {
            return;
        }

        // The property holds the new adapter and type separated by &&.
        String[] convert = val.split("&&");

        CI.Adapter = convert[0];
        CI.Type = convert[1];
    }

    /**
     * Returns the parent object for this Model object.
     * @return the parent object.
     */
    public Object getParent()
    {
        return parent;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.elvilix.core.models.DataParent#getChildren()
     */
    public Object[] getChildren()
    {
        if (children != null)
        {

            return children.toArray(new Object[children.size()]);
        }
        return new Object[0];
    }

    /**
     * Commits the information from the previous dirty state to the CI model.
     * <p>
     * @param editCheck a value which indicates whether to perform an edit check before commit.
     * @throws EditCheckException
     */
    protected void commit(boolean editCheck) throws EditCheckException
    {
        // Fields are written to the model one at a time. An edit-check failure part way through
        // leaves the earlier fields already changed and the dirty state still in place. The dirty
        // state is dropped only after every field succeeds. The parent must be a TaskListWrapper.
        CI.SourceFilter = getSrcFilter(editCheck);
        CI.Adapter = getAdapter(editCheck);
        CI.Machine = getMachine(editCheck);
        CI.Type = getType(editCheck);
        CI.CIType = getCIType(editCheck);
        CI.CIMinutes = getCIMinutes(editCheck);
        CI.BuildDirectory = getBuildDir(editCheck);
        CI.Command = getCommand(editCheck);
        CI.CommandPatterns = getCommandPatterns(editCheck);
        CI.WorkflowName = ((TaskListWrapper)getParent()).getName(editCheck);
        CI.Owner = ((TaskListWrapper)getParent()).getOwner(editCheck);
        CI.PublicBuild = ((TaskListWrapper)getParent()).getPublicBuild(editCheck);
        disposeDirtyCI();
    }

    /**
     * Gets the CI domain model object.
     * <p>
     * @return the CI model.
     */
    public ContinuousIntegration getCI()
    {
        return CI;
    }

    /**
     * Gets the Src Filter for this CI.
     * <p>
     * @param editCheck a value which indicates whether to perform an edit check before getting the Src Filter.
     * @return the Src Filter.
     * @throws EditCheckException
     */
    public String getSrcFilter(boolean editCheck) throws EditCheckException
    {
        // A dirty value overrides the committed one only when it is non-null, so the dirty state
        // can never reset a field to null. The other getters follow the same rule.
        String check =
                (dirtyCI == null || dirtyCI.SourceFilter == null) ? CI.SourceFilter
                        : dirtyCI.SourceFilter;
        if (editCheck)
        {
            editSrcFilter(check);
        }
        return check;
    }

    /**
     * Gets the Build Dir for this CI.
     * <p>
     * @param editCheck a value which indicates whether to perform an edit check before getting the Build Dir.
     * @return the Build Dir.
     * @throws EditCheckException
     */
    public String getBuildDir(boolean editCheck) throws EditCheckException
    {
        String check =
                (dirtyCI == null || dirtyCI.BuildDirectory == null) ? CI.BuildDirectory
                        : dirtyCI.BuildDirectory;
        if (editCheck)
        {
            editCheckBuildDir(check);
        }
        return check;
    }

    /**
     * Gets the Build Dir for this CI, falling back to the parent's default build directory when none is set.
     * <p>
     * @param editCheck a value which indicates whether to perform an edit check before getting the Build Dir.
     * @return the Build Dir.
     * @throws EditCheckException
     */
    public String getBuildDir(boolean editCheck, String defaultOutputDirectory)
            throws EditCheckException
    {
        String check =
                (dirtyCI == null || dirtyCI.BuildDirectory == null) ? CI.BuildDirectory
                        : dirtyCI.BuildDirectory;
        if (check == null || check.equals(""))
        {
            // An empty or missing build directory falls back to the parent's default. The
            // defaultOutputDirectory argument is not read.
            check = ((TaskListWrapper)getParent()).defaultBuildDir;
        }
        if (editCheck)
        {
            editCheckBuildDir(check);
        }
        return check;
    }

    /**
     * Gets the Adapter for this CI.
     * <p>
     * @param editCheck a value which indicates whether to perform an edit check before getting the Adapter.
     * @return the Adapter.
     * @throws EditCheckException
     */
    public String getAdapter(boolean editCheck) throws EditCheckException
    {
        // The first read of Adapter or Type triggers the one-time validation and conversion.
        if (!validatedAdapterAndType)
        {
            validateAdapterAndType(CI);
        }

        String check =
                (dirtyCI == null || dirtyCI.Adapter == null) ? CI.Adapter : dirtyCI.Adapter;
        if (editCheck)
        {
            editCheckAdapter(check);
        }
        return check;
    }

    /**
     * Gets the Machine for this CI.
     * <p>
     * @param editCheck a value which indicates whether to perform an edit check before getting the Machine.
     * @return the Machine.
     * @throws EditCheckException
     */
    public String getMachine(boolean editCheck) throws EditCheckException
    {
        String check =
                (dirtyCI == null || dirtyCI.Machine == null) ? CI.Machine : dirtyCI.Machine;
        if (editCheck)
        {
            editCheckMachine(check);
        }
        return check;
    }

    /**
     * Gets the Type for this CI.
     * <p>
     * @param editCheck a value which indicates whether to perform an edit check before getting the Type.
     * @return the Type.
     * @throws EditCheckException
     */
    public String getType(boolean editCheck) throws EditCheckException
    {
        if (!validatedAdapterAndType)
        {
            validateAdapterAndType(CI);
        }

        String check =
                (dirtyCI == null || dirtyCI.Type == null) ? CI.Type : dirtyCI.Type;
        if (editCheck)
        {
            editCheckType(check);
        }
        return check;
    }

    /**
     * Gets the CI Type for this Workflow.
     * <p>
     * @param editCheck a value which indicates whether to perform an edit check before getting the CI Type.
     * @return the CI Type.
     * @throws EditCheckException
     */
    public String getCIType(boolean editCheck) throws EditCheckException
    {
        String check =
                (dirtyCI == null || dirtyCI.CIType == null) ? CI.CIType : dirtyCI.CIType;
        // A missing CI Type counts as "disabled". Most field edit checks pass unconditionally
        // while disabled.
        if (check == null)
        {
            check = "disabled";
        }
        if (editCheck)
        {
            editCheckCIType(check);
        }
        if (check == null)
        {
            check = "disabled";
        }
        return check;
    }

    /**
     * Gets the CI Minutes for this Workflow.
     * <p>
     * @param editCheck a value which indicates whether to perform an edit check before getting the CI Minutes.
     * @return the CI Minutes.
     * @throws EditCheckException
     */
    public String getCIMinutes(boolean editCheck) throws EditCheckException
    {
        String check =
                (dirtyCI == null || dirtyCI.CIMinutes == null) ? CI.CIMinutes
                        : dirtyCI.CIMinutes;
        if (editCheck)
        {
            editCheckCIMinutes(check);
        }
        return check;
    }

    /**
     * Gets the Command for this Workflow.
     * <p>
     * @param editCheck a value which indicates whether to perform an edit check before getting the Command.
     * @return the Command.
     * @throws EditCheckException
     */
    public String getCommand(boolean editCheck) throws EditCheckException
    {
        String check =
                (dirtyCI == null || dirtyCI.Command == null) ? CI.Command : dirtyCI.Command;
        if (editCheck)
        {
            editCheckCommand(check);
        }
        return check;
    }

    /**
     * Gets the CommandPatterns for this Workflow.
     * <p>
     * @param editCheck a value which indicates whether to perform an edit check before getting the CommandPatterns.
     * @return the CommandPatterns.
     * @throws EditCheckException
     */
    public String[] getCommandPatterns(boolean editCheck) throws EditCheckException
    {
        String[] check =
                (dirtyCI == null || dirtyCI.CommandPatterns == null) ? CI.CommandPatterns
                        : dirtyCI.CommandPatterns;
        if (editCheck)
        {
            editCheckCommandPatterns(check);
        }
        return check;
    }

    /**
     * The dirty copy and a fresh command element map are created together, only when no dirty copy
     * exists.
     */
    private void checkDirtyCI()
    {
        if (dirtyCI == null)
        {
            dirtyCI = new ContinuousIntegration();
            dirtyActDescToCmdHash = new Hashtable();
        }
    }

    /**
     * Only the dirty copy is cleared. The stored command elements remain until the next
     * checkDirtyCI replaces the map.
     */
    protected void disposeDirtyCI()
    {
        dirtyCI = null;
    }

    /**
     * Sets the Source Filter for this CI in the dirty state and fires a property change event to all registered listeners.
     * @param name the Source Filter.
     * @throws EditCheckException
     */
    public void setSourceFilter(String name) throws EditCheckException
    {
        checkDirtyCI();
        // A null argument is not accepted; trim is called on it directly.
        name = name.trim();
        if (editSrcFilter(name))
        {
            // prevName holds the last value fired. The first change reports the committed filter
            // as the old value.
            if (prevName.equals(""))
            {
                prevName = CI.SourceFilter;
            }
            dirtyCI.SourceFilter = name;
            fireModelObjectChanged(this, 0, "SourceFilter", prevName, name);
            prevName = name;
        }
    }

    /**
     * Sets the Adapter directly on the CI model.
     * @param adapter the Adapter.
     */
    public void setAdapter(String adapter)
    {
        // Writes the model directly, with no dirty state, edit check or change event.
        CI.Adapter = adapter;
    }

    /**
     * Sets the Machine for this CI in the dirty state and fires a property change event to all registered listeners.
     * @param machine the Machine.
     */
    public void setMachine(String machine) throws EditCheckException
    {
        checkDirtyCI();
        machine = machine.trim();
        if (editCheckMachine(machine))
        {
            // The old value reported is the committed one, even after earlier dirty edits.
            String oldValue = CI.Machine;
            dirtyCI.Machine = machine;
            fireModelObjectChanged(this, 0, "Machine", oldValue, machine);
        }
    }

    /**
     * Stores the Command elements for the given activity and rebuilds the dirty Command and its patterns.
     * @param ad the activity descriptor.
     * @param cmds the Command elements.
     */
    public void setCommand(ActivityDescriptor ad, CommandElement[] cmds)
            throws EditCheckException
    {
        checkDirtyCI();
        // Elements are kept per descriptor, and the dirty Command and patterns are rebuilt at
        // once. This can throw if required elements are empty.
        dirtyActDescToCmdHash.put(ad, cmds);
        setCommandAndPatterns(ad);
    }

    /**
     * Sets the Build Dir for this CI in the dirty state and fires a property change event to all registered listeners.
     * @param buildDir the Build Dir.
     */
    public void setBuildDir(String buildDir) throws EditCheckException
    {
        checkDirtyCI();
        buildDir = buildDir.trim();
        // The return value is ignored. A failed check stops the set by throwing.
        editCheckBuildDir(buildDir);
        String oldValue = CI.BuildDirectory;
        dirtyCI.BuildDirectory = buildDir;
        fireModelObjectChanged(this, 0, "BuildDirectory", oldValue, buildDir);
    }

    /**
     * Sets the Type for this CI in the dirty state and fires a property change event to all registered listeners.
     * @param type the Type.
     */
    public void setType(String type) throws EditCheckException
    {
        checkDirtyCI();
        type = type.trim();
        if (editCheckType(type))
        {
            String oldValue = CI.Type;
            dirtyCI.Type = type;
            fireModelObjectChanged(this, 0, "Type", oldValue, type);
        }
    }

    /**
     * Sets the CI Minutes for this CI in the dirty state and fires a property change event to all registered listeners.
     * @param min the CI Minutes.
     */
    public void setCIMinutes(String min) throws EditCheckException
    {
        checkDirtyCI();
        min = min.trim();
        if (editCheckCIMinutes(min))
        {
            String oldValue = CI.CIMinutes;
            dirtyCI.CIMinutes = min;
            fireModelObjectChanged(this, 0, "Minutes", oldValue, min);
        }
    }

    /**
     * Sets the CI Type for this CI.
     * <p>
     * @param type the CI Type.
     * @throws EditCheckException
     */
    public void setCIType(String type) throws EditCheckException
    {
        checkDirtyCI();
        type = type.trim();
        // default to disabled if the type is an empty string
        if (type.length() == 0)
        {
            // An empty CI Type is stored as "disabled".
            type = "disabled";
        }
        if (editCheckCIType(type))
        {
            String oldValue = CI.CIType;
            dirtyCI.CIType = type;
            fireModelObjectChanged(this, 0, "CIType", oldValue, type);
        }
    }

    protected boolean editCheckCIType(String type) throws EditCheckException
    {
        EditCheckUtils.isNullOrEmpty(this, "CI Type", type);
        return true;
    }

    protected boolean editCheckCIMinutes(String timer) throws EditCheckException
    {
        // The label and the check depend on the current CI Type, dirty or committed. Setting CI
        // Type after Minutes means Minutes was checked against the old type.
        if (getCIType(false).equals("disabled"))
        {
            return true;
        }
        else if (getCIType(false).equals("quietperiod"))
        {
            EditCheckUtils.isNullOrEmpty(this, "Quiet Period", timer);
        }
        else
        {
            EditCheckUtils.isNullOrEmpty(this, "Execute every X minutes", timer);
        }
        return true;
    }

    protected boolean editCheckQuietPeriod(String timer) throws EditCheckException
    {
        if (getCIType(false).equals("disabled"))
        {
            return true;
        }
        EditCheckUtils.isNullOrEmpty(this, "Quiet Period", timer);
        return true;
    }

    protected boolean editSrcFilter(String name) throws EditCheckException
    {
        if (getCIType(false).equals("disabled"))
        {
            return true;
        }
        // With a timer and no SCM command required, no filter is needed.
        if ("No SCM Command Required".equals(getType(false))
                && getCIType(false).equals("timer"))
        {
            return true;
        }
        EditCheckUtils.isNullOrEmpty(this, "File extensions to monitor", name);
        EditCheckUtils.containsInvalidChars(this, "File extensions to monitor", name);
        return true;
    }

    protected boolean editCheckAdapter(String adapter) throws EditCheckException
    {
        if (getCIType(false).equals("disabled"))
        {
            return true;
        }
        EditCheckUtils.isNullOrEmpty(this, "Activity Plug-in", adapter);
        return true;
    }

    protected boolean editCheckType(String type) throws EditCheckException
    {
        if (getCIType(false).equals("disabled"))
        {
            return true;
        }
        EditCheckUtils.isNullOrEmpty(this, "SCM Command Type", type);
        return true;
    }

    protected boolean editCheckMachine(String machine) throws EditCheckException
    {
        if (getCIType(false).equals("disabled"))
        {
            return true;
        }
        EditCheckUtils.isNullOrEmpty(this, "CI Server", machine);

        return true;
    }

    protected boolean editCheckCommand(String command) throws EditCheckException
    {
        if (getCIType(false).equals("disabled"))
        {
            return true;
        }
        // No command is needed when the SCM Command Type says none is required.
        if ("No SCM Command Required".equals(getType(false)))
        {
            return true;
        }
        EditCheckUtils.isNullOrEmpty(this, "Command", command);

        return true;
    }

    protected boolean editCheckCommandPatterns(String[] commandPatterns)
            throws EditCheckException
    {
        return true;
    }

    protected boolean editCheckPassword(String name) throws EditCheckException
    {
        return true;
    }

    protected boolean editCheckUserID(String id) throws EditCheckException
    {
        return true;
    }

    public String editCheckBuildDir(String buildDir) throws EditCheckException
    {
        if (getCIType(false).equals("disabled"))
        {
            return buildDir;
        }
        else if ("No SCM Command Required".equals(getType(false))
                && getCIType(false).equals("timer"))
        {
            return buildDir;
        }
        EditCheckUtils.isValidBuildDir(
                this, "Directory for check-out and monitoring on CI Server", buildDir);
        return buildDir;
    }

    protected boolean editCheckFailOnError(boolean failOnError) throws EditCheckException
    {
        return true;
    }

    protected boolean editCheckTimeOut(int timeOut) throws EditCheckException
    {
        return true;
    }

    protected EnvVar[] editCheckEnvVars(EnvVar[] envVars) throws EditCheckException
    {
        return envVars;
    }

    /*
     * (non-Javadoc)
     * @see com.elvilix.core.models.DataParent#exists()
     */
    public boolean exists()
    {
        return false;
    }

    /**
     * Returns the ImageDescriptor used to identify this class.
     * @return the ImageDescriptor used to identify this class.
     */
    public ImageDescriptor getImageDescriptor()
    {
        return null;
    }

    /**
     * Returns the IPersistableElement object for this class.
     * @return the IPersistableElement object for this class.
     */
    public IPersistableElement getPersistable()
    {
        return null;
    }

    /*
     * (non-Javadoc)
     * @see com.elvilix.core.models.DataParent#getToolTipText()
     */
    public String getToolTipText()
    {
        return getName();
    }

    public String[] getAvailableDependencies()
    {
        Vector deps = new Vector();
        // Siblings are gathered only when the parent has more than one child. The parent must be a
        // MachineInfoWrapper.
        if (((MachineInfoWrapper)getParent()).childCount() > 1)
        {
            List siblings = ((MachineInfoWrapper)getParent()).getChildrenAsList();

            Iterator i = siblings.iterator();

            while (i.hasNext())
            {
                Object sibling;
                if ((sibling = i.next()) instanceof CIWrapper)
                {
                    if (sibling != this)
                    {
                        deps.addElement(((CIWrapper)sibling).getDependencyString());
                    }
                }
            }
        }
        String[] depsA = null;
        if (deps.size() > 0)
        {
            depsA = new String[deps.size()];
            deps.toArray(depsA);
        }
        else
        {
            // Null, not an empty array, is returned when there are no other CI siblings.
            deps = null;
        }
        return depsA;
    }

    public String getDependencyString()
    {
        try
        {
            return getSrcFilter(false);
        }
        catch (EditCheckException e)
        {
            return "";
        }
    }

    /**
     * Returns null when no elements were stored for this descriptor.
     */
    public CommandElement[] getDirtyCommandElements(ActivityDescriptor ad)
    {
        if (dirtyActDescToCmdHash != null && dirtyActDescToCmdHash.containsKey(ad))
        {
            return (CommandElement[])dirtyActDescToCmdHash.get(ad);
        }
        return null;
    }

    public String getCommandString() throws Exception
    {
        return getCommandString(false, true);
    }

    private void setCommandAndPatterns(ActivityDescriptor ad) throws EditCheckException
    {
        getCommandString(ad, false, true);
    }

    private String getCommandString(boolean maskPasswords, boolean editCheck)
            throws EditCheckException
    {
        return getCommandString(null, maskPasswords, editCheck);
    }

    private String getCommandString(
            ActivityDescriptor activityDesc, boolean maskPasswords, boolean editCheck)
            throws EditCheckException
    {
        // Makes sure the element map exists. With no stored elements, the committed Command is
        // returned unchanged.
        checkDirtyCI();
        if (dirtyActDescToCmdHash != null && dirtyActDescToCmdHash.size() > 0)
        {
            if (activityDesc == null)
            {
                // With no descriptor given, the loop stops at the first stored key whose name
                // equals the current Type.
                Enumeration en = dirtyActDescToCmdHash.keys();
                while (en.hasMoreElements())
                {
                    activityDesc = (ActivityDescriptor)en.nextElement();
                    if (activityDesc != null && activityDesc.getName().equals(getType(false)))
                    {
                        break;
                    }
                }
            }
            if (activityDesc == null)
            {
                throw new EditCheckException(
                        "The Commands associated with the Activity failed validation.");
            }

            Vector failedCmdEls = null;
            CommandElement[] cmdEls =
                    (CommandElement[])dirtyActDescToCmdHash.get(activityDesc);
            String str = "";
            // View 1 joins the element values in array order. View 2 fills the descriptor's
            // command template. Any other view leaves str empty, so Command is left unchanged and
            // "" is returned.
            if (activityDesc.getDefaultView() == 1)
            {
                for (int i = 0; i < cmdEls.length; i++)
                {
                    CommandElement atGui = cmdEls[i];
                    str += atGui.getValue();
                }
            }
            else if (activityDesc.getDefaultView() == 2)
            {
                Vector replacedStrings = new Vector();
                str = activityDesc.getCommand();
                for (int i = 0; i < cmdEls.length; i++)
                {
                    CommandElement atGui = cmdEls[i];
                    GUIComponent guiDescriptor = atGui.getGuiDescriptorComponent();

                    String replacePattern = guiDescriptor.getReplacePattern();

                    if (replacePattern != null && !replacePattern.equals(""))
                    {
                        // When masking, password elements are skipped, so their placeholders stay
                        // visible in the shown text instead of the secret.
                        if (!maskPasswords || !atGui.isPassword())
                        {
                            String text = atGui.getValue();
                            if (editCheck && atGui.isRequired()
                                    && (text == null || text.equals("")))
                            {
                                if (failedCmdEls == null)
                                {
                                    failedCmdEls = new Vector();
                                }
                                failedCmdEls.addElement(atGui);
                            }
                            else
                            {
                                if (text.indexOf("\\") >= 0)
                                {
                                    // The value goes into a replaceAll replacement string, where
                                    // backslash and dollar are special. Backslashes are doubled
                                    // first and dollars escaped second, so the value is inserted
                                    // literally. For example, C:\x$1 becomes C:\\x\$1 and lands in
                                    // the command as C:\x$1. Swapping the two steps would double
                                    // the backslash added before each dollar.
                                    text = text.replaceAll("\\\\", "\\\\\\\\");
                                }
                                // replacePattern is a regular expression. Every match in the
                                // template is replaced, not only the first.
                                str =
                                        str.replaceAll(replacePattern, text.replaceAll(
                                                "\\$", "\\\\\\$"));
                                // Each pair is recorded as pattern&&value and later stored as
                                // CommandPatterns.
                                replacedStrings.addElement(replacePattern + "&&" + text);
                            }
                        }
                    }
                }
                // All required elements left empty are collected and thrown in one exception, so
                // every failure is reported at once. When this throws, neither CommandPatterns nor
                // Command is updated.
                if (failedCmdEls != null && failedCmdEls.size() > 0)
                {
                    throw new EditCheckException(failedCmdEls, "", "");
                }
                else if (!maskPasswords && replacedStrings != null && replacedStrings.size() > 0)
                {
                    String[] commandPatterns = new String[replacedStrings.size()];
                    replacedStrings.toArray(commandPatterns);
                    dirtyCI.CommandPatterns = commandPatterns;
                }
            }
            // a masked command is only shown, never stored
            if (!maskPasswords && str != null && !str.equals(""))
            {
                dirtyCI.Command = str;
            }
            return str;
        }
        else
        {
            return CI.Command;
        }
    }

    public String getGUIDisplayCommandString()
    {
        try
        {
            // Built masked and without edit checks, so it never fails on empty required fields.
            // Any other error yields "".
            String cmd = getCommandString(true, false);

            // Each newline in the shown command becomes the two characters backslash and n. For
            // example, "a" newline "b" displays as a\nb on one line.
            if (cmd.indexOf("\n") >= 0)
            {
                cmd = cmd.replaceAll("\\n", "\\\\\\n");
            }

            return cmd;
        }
        catch (Exception e)
        {
            return "";
        }
    }

    /**
     * Checks the source filter and machine without writing anything to the model.
     */
    protected ContinuousIntegration simulateCommit() throws EditCheckException
    {
        ContinuousIntegration simCI = new ContinuousIntegration();
        simCI.SourceFilter = getSrcFilter(true);
        simCI.Machine = getMachine(true);

        return simCI;
    }

    /**
     * Text area used to display the resolved command.
     */
    public class ResolvedCommandTextArea extends TextArea
    {
    }

    public CommandElement constructCommandElement(GUIComponent guiComponent)
    {
        return new CommandElement(guiComponent, "");
    }

    public class CommandElement
    {

        GUIComponent guiDescriptorComponent;

        String preString;

        String postString;

        String label;

        boolean editable;

        boolean required;

        String value;

        String encryptedPass;

        /**
         * The initial value is stored as given, never encrypted.
         */
        public CommandElement(GUIComponent guiComponent, String value)
        {
            this.value = value;
            this.guiDescriptorComponent = guiComponent;
            this.label = guiComponent.getLabel();
            this.editable = guiComponent.editable;
        }

        public void setValue(String value) throws DataException
        {
            // Only encrypted-password components are encrypted, and only when the value is new
            // plain text. If encryption fails, the value is cleared and a DataException is thrown.
            if (isEncryptedPassword() && needsEncryption(value))
            {
                try
                {
                    value = Utils.encrypt(value);
                    encryptedPass = value;
                }
                catch (Exception e)
                {
                    value = "";
                    encryptedPass = null;
                    throw new DataException(e.getMessage());
                }
            }
            this.value = value;
        }

        public String getValue()
        {
            return value;
        }

        public String getLabel()
        {
            return label;
        }

        public GUIComponent getGuiDescriptorComponent()
        {
            return guiDescriptorComponent;
        }

        public boolean isRequired()
        {
            return guiDescriptorComponent.isRequired();
        }

        public boolean isPassword()
        {
            // 64: password component, 128: encrypted password component
            if (guiDescriptorComponent.getType() == 64
                    || guiDescriptorComponent.getType() == 128)
            {
                return true;
            }

            return false;
        }

        public boolean isEncryptedPassword()
        {
            if (guiDescriptorComponent.getType() == 128)
            {
                return true;
            }

            return false;
        }

        public boolean needsEncryption(String value)
        {
            // With no previous encryption, the value is checked for being already encrypted. After
            // that, any value other than the last encrypted one counts as new plain text. Null or
            // empty values are never encrypted.
            if (encryptedPass == null && value != null && !value.equals(""))
            {
                return !Utils.alreadyEncryptedPassword(value);
            }
            else if (encryptedPass != null && value != null && !value.equals(""))
            {
                if (!encryptedPass.equals(value))
                {
                    return true;
                }
                else
                {
                    return false;
                }
            }
            else
            {
                return false;
            }
        }
    }
}
