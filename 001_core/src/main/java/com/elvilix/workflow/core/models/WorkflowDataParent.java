/*
 * Base for workflow wrappers that keep environment variables in a separate DataParent holder,
 * apart from their normal children, with a flag recording whether that list has been edited since
 * the last reset. Subclasses fill the holder from their stored array and read the edited list back
 * through getDirtyEnvVars while the flag is set.
 */
package com.elvilix.workflow.core.models;

import com.elvilix.core.models.DataParent;
import com.elvilix.generated.EnvVar;
import com.elvilix.workflow.core.IWorkflowConstants;

import java.util.List;

import org.eclipse.ui.IEditorInput;

public abstract class WorkflowDataParent extends DataParent implements
        IEditorInput, IEnvVarWrapper, IWorkflowConstants
{
    private DataParent envVarDataParent;
    private boolean dirtyEnvVars;
    
    public WorkflowDataParent(DataParent parent, String name)
    {
        super(parent, name);
    }
    
    /**
     * Creates a new holder on every call, so calling it again discards edits; a null array gives
     * an empty holder.
     */
    protected void wrapEnvVarChildren(EnvVar[] envVars)
    {
        this.envVarDataParent = new DataParent(this, "");
        
        if (envVars == null)
        {
            return;
        }
        
        for (int i = 0; i < envVars.length; i++)
        {
            envVarDataParent.addChild(envVars[i]);
        }
    }

    public DataParent getEnvVarDataParent()
    {
        return envVarDataParent;
    }
    
    public boolean hasDirtyEnvVars()
    {
        return dirtyEnvVars;
    }
    
    /**
     * Returns null instead of an empty array when the holder is empty.
     */
    public EnvVar[] getDirtyEnvVars()
    {
        List evList = envVarDataParent.getChildrenAsList();
        if (evList != null && evList.size() > 0)
        {
            return (EnvVar[])evList.toArray(new EnvVar[evList.size()]);
        }
        else
        {
            return null;
        }
    }
    
    /**
     * Only sets the edited flag; the holder is left unchanged.
     */
    public void setEnvVar(EnvVar envVar)
    {
        dirtyEnvVars = true;
    }
    
    public void addEnvVar(EnvVar envVar)
    {
        envVarDataParent.addChild(envVar);
        dirtyEnvVars = true;
    }
    
    public void removeEnvVar(EnvVar envVar)
    {
        envVarDataParent.removeChild(envVar);
        dirtyEnvVars = true;
    }
    
    /**
     * Resets only the flag; the holder keeps its current variables.
     */
    protected void disposeDirtyEnvVars()
    {
        dirtyEnvVars = false;
    }
}
