/*
 * Wraps one stored workflow Task so it can be edited and checked before the edits are saved.
 * Setters check their input and write it into a dirty copy of the task that is created on first
 * use; the single-field setters also fire a change event. Most getters return the pending value
 * when one is set and the stored task's value otherwise. commit() reads every field through its
 * getter with edit checks on, copies each into the stored task and then drops the dirty state,
 * while simulateCommit() runs a smaller set of checks into a throwaway Task. Dependencies are
 * TaskDependencyWrapper children built from the task's dependency names. The command text is
 * rebuilt from CommandElement values given to setCommand, and elements of type 128 encrypt their
 * values as they are set.
 */
package com.elvilix.workflow.core.models;

import com.elvilix.core.Utils;
import com.elvilix.core.exceptions.DataException;
import com.elvilix.core.exceptions.EditCheckException;
import com.elvilix.core.models.DataObject;
import com.elvilix.core.models.DataParent;
import com.elvilix.generated.ActivityDescriptor;
import com.elvilix.generated.EnvVar;
import com.elvilix.generated.GUIComponent;
import com.elvilix.generated.Task;
import com.elvilix.workflow.core.Activator;
import com.elvilix.workflow.core.WorkflowDataManager;

import java.awt.TextArea;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IPersistableElement;

/**
 * Children are TaskDependencyWrapper objects, one per activity this task depends on; the parent is
 * cast to MachineInfoWrapper wherever a build directory or the list of sibling activities is
 * needed.
 */
public class TaskWrapper extends WorkflowDataParent implements IBuildDirValidator
{
        /**
         * The stored task; setters never write to it, and only commit() and
         * validateAdapterAndType() change its fields.
         */
        private final Task task;

        /**
         * The same object passed to the superclass, kept here for setName, which casts each of its
         * children to TaskWrapper.
         */
        private final DataObject parent;

        /**
         * Pending edits, created by checkDirtyTask() and cleared by disposeDirtyTask(). A null
         * object field here means "not edited", so getters fall back to the stored task.
         * FailOnError and TimeOut are primitives copied from the task when the copy is created,
         * and they are read from here whenever the copy exists.
         */
        private Task dirtyTask;

        /**
         * The name before the latest rename, used to find sibling dependencies to rewrite; empty
         * means no rename has happened yet, so the first setName seeds it from the stored task
         * name.
         */
        private String prevName = "";

        /**
         * Command elements from the last setCommand call; while this is null the command is never
         * rebuilt and the stored task's command is returned unchanged.
         */
        private CommandElement[] saveCmds = null;
        

        /**
         * Set only by the first setCommand call. Later calls build with their own descriptor
         * argument, but the two-argument getCommandString still uses this first one.
         */
        ActivityDescriptor activityDesc;

        String unreplacedCommandString;
        
        Vector commandGuiElements; 
        
        Vector commandGuiObjects;
        
        Hashtable oldCmdElementsHash;
        
        boolean canEdit;
        
        Text activityNameEF;
        
        ResolvedCommandTextArea resolvedCommandField;
        
                
        /**
         * Set by the first call to getAdapter or getType, so the descriptor lookup runs at most
         * once per wrapper.
         */
        boolean validatedAdapterAndType = false;
        
        public class ResolvedCommandTextArea extends TextArea
        {

            
            
        }
        
        /**
         * One input of an activity command: a GUIComponent descriptor paired with the user's
         * value, which getCommandString substitutes into the descriptor's command.
         */
        public class CommandElement
        {
            GUIComponent guiDescriptorComponent;            
            String preString;
            String postString;
            String label;
            boolean editable;
            boolean required;
            String value;
            /**
             * The last value this element encrypted, or null. needsEncryption compares new values
             * against it so that encrypted text passed back in is not encrypted a second time.
             */
            String encryptedPass;

            /**
             * The label and editable flag are copied once here, while required and type are read
             * from the component on each call. The initial value is stored as given, without the
             * encryption that setValue applies.
             */
            public CommandElement(
                    GUIComponent guiComponent, 
                    String value)
            {                
                this.value = value;
                this.guiDescriptorComponent = guiComponent;                
                label = guiComponent.getLabel();
                this.editable = guiComponent.editable;
            }        
            
            /**
             * For encrypted-password elements, plain text is stored in its encrypted form and
             * remembered in encryptedPass; calling this again with that same encrypted text stores
             * it as is. If encryption throws, encryptedPass is cleared and a DataException carries
             * the message, while the stored value stays what it was.
             */
            public void setValue(String value) throws DataException {
            	if(isEncryptedPassword() && needsEncryption(value)) {
            		try {
            			value = Utils.encrypt(value);
            			encryptedPass = value;
            		} catch(Exception ex) {
            			value = "";
            			encryptedPass = null;
            			throw new DataException(ex.getMessage());
            		}
            	}
            	this.value = value;
            }
            
            public String getValue()
            {
                return this.value;
            }
            
            public String getLabel()
            {
                return this.label;
            }
            
            public GUIComponent getGuiDescriptorComponent()
            {
                return this.guiDescriptorComponent;
            }
            
            public boolean isRequired()
            {
                return this.guiDescriptorComponent.isRequired();
            }
            
            /**
             * Covers both password kinds, so a masked command build skips encrypted passwords as
             * well.
             */
            public boolean isPassword()
            {
                // 64 = password, 128 = encrypted password
                if ((guiDescriptorComponent.getType() == 64) || (guiDescriptorComponent.getType() == 128))
                {
                    return true;
                }
                else
                {
                    return false;
                }
            }
            
            public boolean isEncryptedPassword() {
            	if(guiDescriptorComponent.getType() == 128)
            		return true;
            	else return false;
            }
            
            /**
             * A null or empty value never needs encryption. With nothing encrypted yet,
             * Utils.alreadyEncryptedPassword decides; after an encryption, any value other than
             * the remembered encrypted text is treated as new plain text.
             */
            public boolean needsEncryption(String value) {
            	if(encryptedPass == null && (value != null && !value.equals("")))
            		return !Utils.alreadyEncryptedPassword(value);
            	else if(encryptedPass != null && (value != null && !value.equals(""))){
            		if(encryptedPass.equals(value))
            			return false;
            		else return true;
            	} else return false;
            }
        }
        
        /**
         * The task name becomes the superclass name, and dependency children and the
         * environment-variable holder are built at once from the task, so task must not be null.
         */
        public TaskWrapper(DataParent parent, Task task)
        {
                super(parent, task.getName());
                
                this.parent = parent;
                this.task = task;
                
                wrapChildren(task.getDependsOn());
        }
                
        /**
         * Reads the name without edit checks and returns an empty string if that throws.
         */
        public String getName()
        {
            try
            {
                return getName(false);                
            }
            catch (Exception ex)
            {
                return "";
            }
        }
        
        /**
         * Checks that the task's type still names one of its adapter's activity descriptors. If it
         * does not, it looks up a replacement adapter and type in the plug-in properties. If
         * reading the adapter's descriptors fails, the adapter is switched to the fixed default
         * plug-in and that plug-in's descriptors are searched instead. It changes the stored task
         * directly, not the dirty copy.
         */
        private void validateAdapterAndType(Task task)
        {                        
            // The flag is set first, so an early return still counts as validated and the lookup
            // is not repeated.
            validatedAdapterAndType = true;
            
            // Nothing can be matched or converted unless both values are present.
            if(task.Adapter == null || task.Type == null)
            {
                return;
            }

            // check that the adapter and type are still valid in the activity.descriptors folder
            Vector descriptors = null;
            try
            {
                descriptors = WorkflowDataManager.getInstance().getActivityDescriptors(task.Adapter, false);
            }
            catch(DataException e)
            {
                Activator.log("Caught DataException while validating the Activity Plugin for \"" +
                    task.getName() + "\". The Activity Plugin will be reset to default.");
                
                try
                {
                    // try to reset the adapter to the Elvilix plugin for getting the list of 
                    // activity types
                    descriptors = WorkflowDataManager.getInstance().getActivityDescriptors("Elvilix", false);
                    task.Adapter = "Elvilix";
                }
                catch(DataException ex)
                {
                    descriptors = null;
                }
            }
            
            // With no descriptors to match against, control falls through to the conversion
            // lookup.
            if(descriptors == null || descriptors.size() <= 0)
            {                
                Activator.log("No Activity Descriptors found while validating the " +
                    "Activity Plugin for \"" +
                    task.getName() + "\". The Activity Plugin conversion will be attempted.");
            }            
            else
            {
                // found descriptors, try to find match based on task type
                for (int i = 0; i < descriptors.size(); i++)
                {
                    ActivityDescriptor ad = (ActivityDescriptor)descriptors.elementAt(i);
                    // A descriptor whose name equals the type leaves adapter and type unchanged.
                    if(task.Type.equals(ad.getName()))
                    {
                        return;
                    }
                }
                
                // didn't find match AND no exception thrown retrieving activity descriptors
                Activator.log("No Activity Descriptors found while validating the "
                    + "Activity Plugin for \"" 
                    + task.getName() + "\". The Activity Plugin conversion will be attempted.");
            }
            
            // Spaces become underscores in the key; for example, adapter "My Plugin" with type
            // "Run Job" gives activity.conversions.My_Plugin.Run_Job. If the adapter was reset
            // above, the key uses the default plug-in name.
            String key = "activity.conversions." + (task.Adapter.replace(' ', '_')) + 
                "." + (task.Type.replace(' ', '_'));
            String val = Utils.getPluginPropertiesString(Activator.getDefault().getBundle(), key);
            
            // With no conversion entry, adapter and type stay as they are.
            if(val == null)
                return;
            
            // The value is split on "&&" into the new adapter and the new type; for example,
            // "A&&B" sets adapter A and type B.
            String [] convert = val.split("&&");
            
            task.Adapter = convert[0];
            task.Type = convert[1];
        }
        
        /**
         * Starts a depth-first search from the activity this dependency names, with an empty
         * visited set. A cycle is reported by the EditCheckException that EditCheckUtils throws;
         * when there is no cycle the result is false.
         */
        public boolean hasCircularConflict(TaskDependencyWrapper dep) throws EditCheckException
        {
            return hasCircularConflict(dep, new Vector());
        }

        // visited holds the activities already searched, so a loop among other activities ends the search
        private boolean hasCircularConflict(TaskDependencyWrapper dep, Vector visited) throws EditCheckException
        {
            // An unresolved dependency, or an activity already visited, ends this branch without a
            // conflict.
            TaskWrapper taskWrapperMap = dep.getTaskWrapperMapping();
            TaskDependencyWrapper tdw;
            if(taskWrapperMap==null || visited.contains(taskWrapperMap))
            return false;
            visited.addElement(taskWrapperMap);
            Object[] taskWrapperMapChildren = taskWrapperMap.getChildren();
            for(int i=0;i<taskWrapperMapChildren.length;i++)
            {
                tdw = (TaskDependencyWrapper)(taskWrapperMapChildren[i]);
                // A dependency naming this activity closes a cycle. For example, if A depends on B
                // and B depends on A, searching from A's dependency reaches B, whose child names
                // A.
                if(tdw.getActivity().equals(this.getName()))
                {
                    // throw EditCheckException
                    EditCheckUtils.throwEditCheckException(tdw, "CircularDependency", "The " + tdw.getActivity() +
                        " is circular.");
                }
                else
                {
                    // A cycle found deeper down is reported by the exception the recursive call
                    // throws.
                    if(hasCircularConflict(tdw, visited))
                    {
                        // throw EditCheckException
                        EditCheckUtils.throwEditCheckException(tdw, "CircularDependency", "The " + tdw.getActivity() +
                            " is circular.");
                    }
                }
            }
            return false;
        }
        
        public Object getParent()
        {
                return parent;
        }
        
        /**
         * Returns a new array copy, or an empty array when the task had no dependency array.
         */
        public Object[] getChildren()
        {
            if (children != null)
            {
                return children.toArray(new Object[children.size()]); 
            }
            else
            {
                return new Object[0];
            }
        }
        
        /**
         * The children list is created only when the task has a dependency array; environment
         * variables are wrapped in either case.
         */
        private void wrapChildren(String[] deps)
        {
            if (deps != null)
            {
                children = new ArrayList(deps.length);
                
                for (int i = 0; i < deps.length; i++)
                {
                    wrapChild(deps[i]);
                }
            }
            
            wrapEnvVarChildren(task.getEnvVars());
        }
        
        private void wrapChild(String dep)
        {
            addChild( new TaskDependencyWrapper(this, dep) );
        }
        
        /**
         * Each getter runs its edit check, so a bad field throws before later fields are written
         * and leaves the earlier fields of the stored task already updated. Dirty state is cleared
         * only after every field has been copied.
         */
        protected void commit() throws EditCheckException
        {
            task.Name = getName(true);
            task.Adapter = getAdapter(true);
            task.Machine = getMachine(true);
            task.Password = getPassword(true);
            task.Type = getType(true);
            task.UserID = getUserID(true);
            task.BuildDirectory = getBuildDir(true);
            // if equal to the machine info's build dir it should be null in the user.xml
            if(task.BuildDirectory.equals(((MachineInfoWrapper)getParent()).
                getBuildDir(true)))
                task.BuildDirectory = null;
            task.FailOnError = getFailOnError(true);
            task.TimeOut = getTimeOut(true);
            task.Command = getCommand(true);
            task.CommandPatterns = getCommandPatterns(true);
            // Dependencies come from the current children, not from the dirty copy.
            task.setDependsOn(getDependsOn(true));
            task.EnvVars = getEnvVars(true);
            // Clears the dirty task and the env-var edited flag, so later reads come from the
            // updated stored task.
            disposeDirtyTask();
        }
        
        public Task getTask()
        {
                return task;
        }
        
        /**
         * Follows the pattern of the other field getters: the pending value if set, otherwise the
         * stored one. With editCheck on, an empty name or one with invalid characters throws
         * EditCheckException.
         */
        public String getName(boolean editCheck) throws EditCheckException
        {
                String check = ((dirtyTask == null) || (dirtyTask.Name == null)) ? task.Name :
                        dirtyTask.Name;
                if (editCheck)
                {
                        editCheckName(check);
                }
                return check;
        }
        
        /**
         * An empty string counts as unset. For example, a task with BuildDirectory "" under a
         * machine info whose directory is /work returns /work. The fallback value is itself
         * edit-checked by the machine info.
         */
        public String getBuildDir(boolean editCheck) throws EditCheckException
        {
                // falls back to the machine info's build dir when none is set
                String check = ((dirtyTask == null) || (dirtyTask.BuildDirectory == null)) ? task.BuildDirectory :
                        dirtyTask.BuildDirectory;
                if (check == null || check.equals("")) {
                    check = ((MachineInfoWrapper)getParent()).getBuildDir(true);
                }
                if (editCheck)
                {
                        editCheckBuildDir(check);
                }
                return check;
        }
        /*
         * Same as the above function, but the default output directory can be supplied.
         */
        public String getBuildDir(boolean editCheck,String defaultOutputDirectory) throws EditCheckException
        {
                String check = ((dirtyTask == null) || (dirtyTask.BuildDirectory == null)) ? task.BuildDirectory :
                        dirtyTask.BuildDirectory;
                if (check == null || check.equals("")) {
                    // The supplied default is handed to the machine info, which decides how to use
                    // it.
                    check = ((MachineInfoWrapper)getParent()).getBuildDir(true,defaultOutputDirectory);
                }
                if (editCheck)
                {
                        editCheckBuildDir(check);
                }
                return check;
        }        
        /**
         * The first call may rewrite the stored adapter and type through validateAdapterAndType
         * before the value is read, so even a read with editCheck false can change the task.
         */
        public String getAdapter(boolean editCheck) throws EditCheckException
        {
                // make sure the adapter and type of the task is valid
                if(!validatedAdapterAndType)
                    validateAdapterAndType(task);
                    
                String check = ((dirtyTask == null) || (dirtyTask.Adapter == null)) ? task.Adapter :
                        dirtyTask.Adapter;
                if (editCheck)
                {
                        editCheckAdapter(check);
                }
                return check;
        }
        
        public String getMachine(boolean editCheck) throws EditCheckException
        {
                String check = ((dirtyTask == null) || (dirtyTask.Machine == null)) ? task.Machine :
                        dirtyTask.Machine;
                if (editCheck)
                {
                        editCheckMachine(check);
                }
                return check;
        }
        
        /**
         * The checks for password, user ID, fail-on-error, time-out and command patterns always
         * return true, so editCheck changes nothing for those getters.
         */
        public String getPassword(boolean editCheck) throws EditCheckException
        {
            String check = ((dirtyTask == null) || (dirtyTask.Password == null)) ? task.Password :
                dirtyTask.Password;
            if (editCheck)
            {
                editCheckPassword(check);
            }
            return check;
        }
        
        /**
         * Shares the one-time validation with getAdapter; whichever of the two runs first performs
         * it.
         */
        public String getType(boolean editCheck) throws EditCheckException
        {
                // make sure the adapter and type of the task is valid
                if(!validatedAdapterAndType)
                    validateAdapterAndType(task);
            
                String check = ((dirtyTask == null) || (dirtyTask.Type == null)) ? task.Type :
                        dirtyTask.Type;
                if (editCheck)
                {
                        editCheckType(check);
                }
                return check;
        }
        
        public String getUserID(boolean editCheck) throws EditCheckException
        {
            String check = ((dirtyTask == null) || (dirtyTask.UserID == null)) ? task.UserID :
                dirtyTask.UserID;
            if (editCheck)
            {
                editCheckUserID(check);
            }
            return check;
        }        
    
        /**
         * Returns the stored command until a setCommand build has put one in the dirty copy; with
         * editCheck on, a null or empty command throws.
         */
        public String getCommand(boolean editCheck) throws EditCheckException
        {
		String check = ((dirtyTask == null) || (dirtyTask.Command == null)) ? task.Command :
		dirtyTask.Command;
		if (editCheck)
		{
			editCheckCommand(check);
		}
		return check;
	}
	
	/**
	 * Each pattern is a "pattern&&value" string recorded by the last unmasked command build.
	 */
	public String[] getCommandPatterns(boolean editCheck) throws EditCheckException
        {
		String[] check = ((dirtyTask == null) || (dirtyTask.CommandPatterns == null)) ? task.CommandPatterns :
		dirtyTask.CommandPatterns;
		if (editCheck)
		{
			editCheckCommandPatterns(check);
		}
		return check;
	}
	
        
        
        /**
         * There is no null test: once a dirty task exists its FailOnError is used, and
         * checkDirtyTask seeds that from the stored task so it is correct until set.
         */
        public boolean getFailOnError(boolean editCheck) throws EditCheckException
        {
                boolean check = (dirtyTask == null) ? task.FailOnError :
                        dirtyTask.FailOnError;
                if (editCheck)
                {
                        editCheckFailOnError(check);
                }
                return check;
        }
        
        /**
         * Like FailOnError, the time-out is read from the dirty task whenever one exists, seeded
         * from the stored task at creation.
         */
        public int getTimeOut(boolean editCheck) throws EditCheckException
        {
                int check = (dirtyTask == null) ? task.TimeOut :
                        dirtyTask.TimeOut;
                if (editCheck)
                {
                        editCheckTimeOut(check);
                }
                return check;
        }
        
        /**
         * Builds one string per child through getDepString and returns null, not an empty array,
         * when there are no children; the editCheck flag is not consulted.
         */
        public String[] getDependsOn(boolean editCheck) throws EditCheckException
        {
                String[] taskDeps = null;
                if(children!=null&&children.size()>0){

                    taskDeps =new String[children.size()];
                    for(int i =0;i<children.size();i++){
                        taskDeps[i] = ((TaskDependencyWrapper)children.get(i)).getDepString();

                    };
                }
                return taskDeps;
        }
        
        /**
         * Uses the edited list once any environment variable has been added, removed or set, and
         * that list is null if it became empty; otherwise returns the stored array.
         */
        public EnvVar[] getEnvVars(boolean editCheck) throws EditCheckException
        {
                EnvVar[] envVars = hasDirtyEnvVars() ? getDirtyEnvVars() :
                        task.EnvVars;
                if (editCheck)
                {
                        editCheckEnvVars(envVars);
                }
                return envVars;
        }
        
        /**
         * The primitive fields are copied because they cannot be null and so cannot mark "unset"
         * the way the object fields do.
         */
        private void checkDirtyTask()
        {
                if (dirtyTask == null)
                {
                        dirtyTask = new Task();
                        
                        dirtyTask.FailOnError = this.task.FailOnError;
                        dirtyTask.TimeOut = this.task.TimeOut;
                }
        }
        
        /**
         * Discards pending field edits and resets the env-var edited flag, so getters read the
         * stored task again.
         */
        protected void disposeDirtyTask()
        {
                dirtyTask = null;
                disposeDirtyEnvVars();
        }
              
        
        
        /**
         * Stores the trimmed name in the dirty copy, then points every sibling dependency that
         * named the previous name at the new one, so links follow the rename. An empty or invalid
         * name throws from the check, after the dirty copy has been created but before it changes.
         */
        public void setName(String name) throws EditCheckException 
        {
                checkDirtyTask();
                
                // A null argument throws NullPointerException here, and the same holds for the
                // other trimming setters.
                name = name.trim();
                
                if (editCheckName(name))
                {
                        // prevName carries over between uncommitted renames. Renaming A to B and
                        // then B to C first rewrites dependencies on A to B, then B to C.
                        if(prevName.equals(""))
                        {
                            prevName = task.getName();
                        }
                        dirtyTask.setName(name);
                        
                        // rename the dependencies of all sibling activities that point to the old name
                        Object[] tw = parent.getChildren();
                        for(int i=0;i<tw.length;i++)
                        {
                            // Each sibling is cast to TaskWrapper, so the parent must hold only
                            // activities.
                            TaskWrapper t = (TaskWrapper)tw[i];
                            
                            // get all of the children
                            List tdwList = t.getChildrenAsList();
                            
                            // make sure we have some children
                            if(tdwList != null)
                            {
                                for(int k=0;k<tdwList.size();k++)
                                {
                                    TaskDependencyWrapper tdw = (TaskDependencyWrapper)tdwList.get(k);
                                    if(tdw.getActivity().compareTo(prevName) ==0)
                                        tdw.setActivity(name);

                                }
                            }
                        }
                        // The event reports the previous name, which may be an uncommitted one, as
                        // the old value.
                        fireModelObjectChanged(this, 0, 
                                "Name", prevName, name );
                        prevName = name;
                }
         }
        
        public void setAdapter(String adapter) throws EditCheckException 
        {
                checkDirtyTask();
                
                adapter = adapter.trim();
                
                if (editCheckAdapter(adapter))
                {
                        // In this setter and the ones below, the event's old value comes from the
                        // stored task, not from an earlier pending edit.
                        String oldValue = task.getAdapter();
                        dirtyTask.setAdapter(adapter);
                        fireModelObjectChanged(this, 0, 
                                "Plug-in", oldValue, adapter );
                }
        }
        
        public void setMachine(String machine) throws EditCheckException
        {
                checkDirtyTask();
                
                machine = machine.trim();
                
                if (editCheckMachine(machine))
                {
                        String oldValue = task.getMachine();
                        dirtyTask.setMachine(machine);
                        fireModelObjectChanged(this, 0, 
                                "Machine", oldValue, machine );
                }
        }
        /**
         * Keeps the elements and at once rebuilds the command and patterns into the dirty task,
         * with required-field checks on. A missing required value throws after saveCmds has
         * already been replaced, and no change event is fired.
         */
        public void setCommand(ActivityDescriptor ad,  CommandElement[] cmds) throws EditCheckException   
        {
          	checkDirtyTask();
                saveCmds = cmds;
                setCommandAndPatterns(ad);
	}
	
        
        
        /**
         * The check's result is not tested; an invalid directory throws from editCheckBuildDir
         * before anything is stored.
         */
        public void setBuildDir(String buildDir) throws EditCheckException
        {
                checkDirtyTask();
                
                buildDir = buildDir.trim();
                
                editCheckBuildDir(buildDir);
                String oldValue = task.getBuildDirectory();
                dirtyTask.setBuildDirectory(buildDir);
                fireModelObjectChanged(this, 0, 
                        "BuildDirectory", oldValue, buildDir );
        }
      
        public void setPassword(String password) throws EditCheckException
        {
            checkDirtyTask();
            password = password.trim();
            if (editCheckPassword(password))
            {
                String oldValue = task.getPassword();
                dirtyTask.setPassword(password);
                fireModelObjectChanged(this, 0, 
                    "Password", oldValue, password );
            }
        }
        
        public void setType(String type) throws EditCheckException
        {
                checkDirtyTask();
                type = type.trim();
                if (editCheckType(type))
                {
                        String oldValue = task.getType();
                        dirtyTask.setType(type);
                        fireModelObjectChanged(this, 0, 
                                "Type", oldValue, type );
                }
        }
        
        public void setUserID(String userID) throws EditCheckException
        {
                checkDirtyTask();
                userID = userID.trim();
                if (editCheckUserID(userID))
                {
                        String oldValue = task.getUserID();
                        dirtyTask.setUserID(userID);
                        fireModelObjectChanged(this, 0, 
                                "UserID", oldValue, userID );
                }
        }

        /**
         * No range is enforced, because editCheckTimeOut accepts any value, including zero or
         * negative ones.
         */
        public void setTimeOut(int timeOut) throws EditCheckException
        {
                checkDirtyTask();
                if (editCheckTimeOut(timeOut))
                {
                        int oldValue = task.getTimeOut();
                        dirtyTask.setTimeOut(timeOut);
                        fireModelObjectChanged(this, 0, 
                                "TimeOut", new Integer(oldValue), new Integer(timeOut) );
                }
        }

        public void setFailOnError(boolean failOnError) throws EditCheckException
        {
                checkDirtyTask();
                if (editCheckFailOnError(failOnError))
                {
                        boolean oldValue = task.FailOnError;
                        dirtyTask.setFailOnError(failOnError);
                        fireModelObjectChanged(this, 0, 
                                "FailOnError", new Boolean(oldValue), new Boolean(failOnError) );
                }
        }

        /**
         * Every check method either throws EditCheckException or returns true, so wherever a
         * setter tests the result, the test passes when reached.
         */
        protected boolean editCheckName(String name) throws EditCheckException
        {
                EditCheckUtils.isNullOrEmpty(this, "Activity Name", name);
                EditCheckUtils.containsInvalidChars(this, "Activity Name", name);
                return true;
        }

        protected boolean editCheckAdapter(String adapter) throws EditCheckException
        {
                EditCheckUtils.isNullOrEmpty(this, "Activity Plug-in", adapter);
                return true;
        }

        protected boolean editCheckType(String type) throws EditCheckException
        {
                EditCheckUtils.isNullOrEmpty(this, "Activity Type", type);
                return true;
        }

        protected boolean editCheckMachine(String machine) throws EditCheckException
        {
                EditCheckUtils.isNullOrEmpty(this, "Machine", machine);
                return true;
        }

        protected boolean editCheckCommand(String command) throws EditCheckException
        {
                EditCheckUtils.isNullOrEmpty(this, "Command", command);
                return true;
        }

        protected boolean editCheckCommandPatterns(String[] commandPatterns) throws EditCheckException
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

        /**
         * Passes its user-facing text to EditCheckUtils.isValidBuildDir and returns the directory
         * unchanged.
         */
        public String editCheckBuildDir(String buildDir) throws EditCheckException
        {
                EditCheckUtils.isValidBuildDir(this,
                        "One or more of your Activity Directories have not been defined. Be sure all Activities have a Directory assigned under the Activity Information Section. (For example, c:\\myworkfow\\activity1)",
                        buildDir);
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

	/**
	 *  Gets the command string with passwords unmasked and required fields checked.
	 */
	public String getCommandString()throws Exception {

            return getCommandString(false, true);
	
	}

	/**
	 * Builds with passwords unmasked and edit checks on, so the command and patterns are written
	 * into the dirty task; the built string is discarded.
	 */
	private void setCommandAndPatterns(ActivityDescriptor ad)
        throws EditCheckException 
	{
		if (activityDesc == null) {
			activityDesc = ad;
		}
               
		getCommandString(ad, false, true);
	}
	
	/**
	 * Uses the first stored descriptor. getCommandString() passes (false, true) to store the real
	 * command, and the GUI display passes (true, false) to get a masked string without storing it.
	 */
	private String getCommandString(boolean maskPasswords, boolean editCheck)
        throws EditCheckException {
            
		return getCommandString(activityDesc, maskPasswords, editCheck);
	}
	
	// Builds the command from the saved command elements and, unless passwords are
	// masked, stores it (and the replaced patterns) in the dirty task.
	private String getCommandString(
                ActivityDescriptor activityDesc,
                boolean maskPasswords, 
                boolean editCheck)
		throws EditCheckException
	{
		// The dirty task must exist before the patterns or the command are stored in it.
		checkDirtyTask();

                // With no command elements there is nothing to build, so the stored command is
                // returned, not a pending one.
                if(saveCmds == null)
                {
                    return task.getCommand();
                }
                
                Vector failedCmdEls = null;
		CommandElement[] cmdEls = saveCmds;
		String str = "";
                            
                // 1 = preset view
                if (activityDesc.getDefaultView() == 1)
		{
		     // make no attempt to replace anything
                     for(int i=0; i<cmdEls.length; i++)
                     {
                         CommandElement atGui = cmdEls[i];
                         // Values are joined with nothing between them; for example, "run" and "
                         // -x" give "run -x".
                         str += atGui.getValue();
                     }
		}
		// 2 = command line view
		else if (activityDesc.getDefaultView() == 2)
		{
                    Vector replacedStrings = new Vector();
                    // Starts from the descriptor's command template and replaces each element's
                    // pattern in turn.
                    str = activityDesc.getCommand();
                    for(int i=0; i<cmdEls.length; i++)
                    {
                        CommandElement atGui = cmdEls[i];
                        GUIComponent guiDescriptor = atGui.getGuiDescriptorComponent();
                        String replacePattern = guiDescriptor.getReplacePattern();
                        
                        
                        // Don't try and replace anything without a replacePattern
                        //also don't save or replace if masking the password
                        if((replacePattern == null || replacePattern.equals("")) 
                            ||
                                (maskPasswords && atGui.isPassword()))
                        {
                            continue;
                        }
			
                        String text = atGui.getValue();
                        // A required element left empty is collected instead of thrown at once, so
                        // a single exception carries every missing field; that element is also not
                        // substituted.
                        if(editCheck && atGui.isRequired() && 
                            (text == null || text.equals("")))
                        {
                            if(failedCmdEls == null)
                                failedCmdEls = new Vector();
                            
                            failedCmdEls.addElement(atGui);
                            
                            continue;
                        }
                        else
                        {
                            // Backslashes are doubled because replaceAll reads them as escapes in
                            // the replacement; for example, C:\dir becomes C:\\dir so the command
                            // receives C:\dir. The recorded pattern entry keeps the doubled form.
                            if(text.indexOf("\\")>= 0)
                                text = text.replaceAll("\\\\", "\\\\\\\\");
                           
                            // The pattern is used as a regular expression and every match in the
                            // template is replaced; each $ in the value is escaped so it is not
                            // read as a group reference.
                            str = str.replaceAll(replacePattern, 
                                text.replaceAll("\\$", "\\\\\\$"));
                            
                            // hold onto the replaced strings (in the same format
                            // as the command patterns in the animator/executor)
                            replacedStrings.addElement(replacePattern + "&&" + 
                                text);
                        }
                        
                    }
                    
                    // Thrown before anything is stored, so a failed build leaves the pending
                    // command and patterns as they were.
                    if(failedCmdEls != null && failedCmdEls.size() > 0)
                    {
                        // failed checks, throw edit check exception
                        throw new EditCheckException(
                            failedCmdEls, "", "");
                    }
                    
                    // Masked builds skip password elements and would record incomplete patterns,
                    // so patterns are stored only from unmasked builds that made at least one
                    // substitution.
                    if(!maskPasswords && replacedStrings != null && replacedStrings.size() > 0)
                    {
                        String [] commandPatterns = new String[replacedStrings.size()];
                        replacedStrings.toArray(commandPatterns);
                        dirtyTask.setCommandPatterns(commandPatterns);
                    }
		}
                
                // a masked command is only shown, never stored
                if(!maskPasswords && str != null && !str.equals(""))
                {
                    // An empty result does not overwrite the pending command.
                    dirtyTask.setCommand(str);
                }
                
		// For any default view other than 1 or 2, the string stays empty.
		return str;
	}
        
        /**
         * Builds a masked, unchecked command for display without storing it. Newlines are replaced
         * by a backslash followed by n so the command shows on one line, and any failure gives an
         * empty string.
         */
        public String getGUIDisplayCommandString()
        {
            try
            {
                String cmd = getCommandString(true, false);
                if(cmd.indexOf("\n")>=0)
                    cmd = cmd.replaceAll("\\n", "\\\\\\n");
                
                return cmd;
            }
            catch(Exception ex)
            {
                return "";
            }
        }
        
        /**
         * Runs only the name and machine checks and collects the dependencies into a new Task,
         * leaving the stored task and dirty state untouched; the other fields keep the Task
         * defaults.
         */
        protected Task simulateCommit() throws EditCheckException 
        {
                Task simTask = new Task();
                
                simTask.Name = getName(true);
                simTask.Machine = getMachine(true);

                simTask.setDependsOn(getDependsOn(true));
                
                return simTask;
        }
        
        
	/**
	 * As an editor input, this wrapper reports no existence, no image and no persistable form, and
	 * its tool tip is the activity name.
	 */
	public boolean exists()
	{
		return false;
	}
	
	public ImageDescriptor getImageDescriptor()
	{
		return null;
	}
	
	public IPersistableElement getPersistable()
	{
		return null;
	}
	
	public String getToolTipText()
	{
		return getName();
	}
        
        /**
         * Returns the dependency string of every other TaskWrapper sibling, or null rather than an
         * empty array when there are none.
         */
        public String[] getAvailableDependencies()
        {
            // the candidates are the sibling activities under the same machine info
            Vector deps = new Vector();

            // one is because I am excluded from the list
            if(((MachineInfoWrapper)getParent()).childCount() > 1)
            {
                List siblings = ((MachineInfoWrapper)getParent()).getChildrenAsList();
                Iterator i = siblings.iterator();
                Object sibling;            
                while (i.hasNext())
                {
                    sibling = i.next();
                    // The identity test excludes only this wrapper, so a sibling with the same
                    // name still appears.
                    if(sibling instanceof TaskWrapper && sibling != this)
                        deps.addElement(
                                ((TaskWrapper)sibling).getDependencyString());
                }
            }
            
            String [] depsA = null;
            
            if(deps.size() >0)
            {
                depsA = new String[deps.size()];
                deps.toArray(depsA);
            }
            else
            {
                deps = null;
            }
            return depsA;
                
        }
        
        /**
         * The name a dependency uses to refer to this activity, with pending edits included; empty
         * if reading it fails.
         */
        public String getDependencyString()
        {
            try
            {
                return getName(false);
            }
            catch(EditCheckException eex)
            {
                return "";
            }
        }
    
        /**
         * The element starts with an empty value, and no encryption is applied because the
         * constructor does not go through setValue.
         */
        public CommandElement constructCommandElement(
            GUIComponent guiComponent)
        {
            return new CommandElement(guiComponent, "");
        }
        
        /**
         * Returns the elements from the last setCommand call, or null; the descriptor argument is
         * not consulted.
         */
        public CommandElement[] getDirtyCommandElements(ActivityDescriptor ad)
        {

            return saveCmds;
    	}
}
