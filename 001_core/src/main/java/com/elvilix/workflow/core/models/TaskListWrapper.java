/*
 * Wraps a workflow's TaskList as an editable tree node whose children are MachineInfoWrapper
 * nodes, one per machine, alongside a CIWrapper for its continuous-integration settings and an
 * optional Schedule. Setters validate a value and store it in a lazily created dirty TaskList, and
 * the getters read that pending value first and fall back to the committed one. doSave commits the
 * pending values and the child machines into the TaskList, saves the task list, schedule and CI
 * settings through the session data manager, and then records new original name, owner, public
 * flag and machine. The wrapper keeps two pools of machine names: every valid machine, and those
 * not yet used by a child, which addChild and removeChild keep in step. An instance built from a
 * name alone holds no task list and loads it from the workflow data manager when retrieveKBSObject
 * is called.
 */
package com.elvilix.workflow.core.models;

import com.elvilix.core.IImageKeys;
import com.elvilix.core.SessionManager;
import com.elvilix.core.exceptions.DataException;
import com.elvilix.core.exceptions.EditCheckException;
import com.elvilix.core.models.DataObject;
import com.elvilix.core.models.DataParent;
import com.elvilix.core.models.ISaveableWrapper;
import com.elvilix.core.privileges.EnablementFactory;
import com.elvilix.core.privileges.ICanWriteActionFilter;
import com.elvilix.core.privileges.IPrivilegeActionFilter;
import com.elvilix.generated.BuildMachine;
import com.elvilix.generated.ContinuousIntegration;
import com.elvilix.generated.EnvVar;
import com.elvilix.generated.MachineInfo;
import com.elvilix.generated.Schedule;
import com.elvilix.generated.Task;
import com.elvilix.generated.TaskList;
import com.elvilix.integration.CronUtility;
import com.elvilix.integration.ServerInterfaceException;
import com.elvilix.workflow.core.Activator;
import com.elvilix.workflow.core.WorkflowDataManager;

import java.net.InetAddress;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IPersistableElement;

public class TaskListWrapper
extends WorkflowDataParent
implements IImageKeys,
ISaveableWrapper,
IPrivilegeActionFilter,
ICanWriteActionFilter
{
	/**
	 * Set by setDuplicate(true), which also clears the original name and owner so the next save
	 * and name check treat the workflow as a new record; doSave resets it to false.
	 */
	private boolean isDuplicate;
	private TaskList taskList;
	/**
	 * schedule is the server copy, fetched lazily by getSchedule; dirtySchedule is the one set
	 * while editing, and only doSave writes it to the server.
	 */
	private Schedule schedule, dirtySchedule;
	/**
	 * Pending edits: any field left null here falls through to taskList in the getters;
	 * SaveMetrics is copied when it is created because a boolean cannot signal "unset".
	 */
	private TaskList dirtyTaskList;
	/**
	 * Machine names that no MachineInfoWrapper child uses yet; addChild removes a name and
	 * removeChild puts it back, so the two must stay paired.
	 */
	private Vector unassignedMachines;
	private Vector allValidMachines;
	private CIWrapper ciWrapper;
	/**
	 * True while commit runs inside doSave, and left true if commit throws an EditCheckException.
	 */
	public boolean hasErrors;
	private String lastExecuteDate;
	/**
	 * Values as last loaded or saved, filled by setOriginalObject and passed to the data manager
	 * on save so it can find the existing record even after a rename or a change of public flag.
	 */
	String originalName, originalMachine, originalOwner, originalPublicBuild;
	/**
	 * Pushed down to every machine wrapper during commit before the machine commits.
	 */
	public String defaultBuildDir = "";
	/*for checking if object is new*/
	private boolean isNewObject;
	/**
	 * Set as soon as an edit creates the dirty list and again by doSave; endEdit restores the
	 * original object only while this is false.
	 */
	private boolean wasSaved;
	/**
	 * Selects the public or private store in every server lookup by name.
	 */
	private boolean originalPublic;
	/**
	 * True after setMinimalTaskList, so that retrieveKBSObject replaces the partial list with the
	 * full one.
	 */
	private boolean HasMinimalTaskList = false;
	
	
	public TaskListWrapper( DataObject parent, TaskList taskList, String[] allMachines)
	{
		super( (DataParent) parent, taskList.getName() );
		
		// Clears the duplicate flag; with false it leaves the original fields untouched, and
		// setOriginalObject fills them below.
		setDuplicate(false);
		
		// Both pools start as a copy of allMachines plus "My Computer"; no child exists yet, so
		// every name is unassigned until wrapped machines remove theirs through addChild.
		if ( allMachines!=null && allMachines.length > 0) {
			unassignedMachines = new Vector( Arrays.asList( allMachines) );
		}
		else {
			unassignedMachines = new Vector();
		}
		unassignedMachines.addElement( "My Computer" );
		
		if ( allMachines!=null && allMachines.length > 0) {
			allValidMachines = new Vector( Arrays.asList( allMachines) );
		}
		else {
			allValidMachines = new Vector();
		}
		allValidMachines.addElement( "My Computer" );

		// On a fresh object ciWrapper is null, so a blank CI named after the workflow is made; it
		// has to exist before setOriginalObject, which reads its Machine.
		if (getCIWrapper() == null){
			ContinuousIntegration CI = new ContinuousIntegration();
			CI.WorkflowName = taskList.getName();
			this.setCIWrapper(new CIWrapper(this,CI));
		}
		setOriginalObject(taskList);
		super.initModel();
	}

	/*the minimal tasklist must not make a call back to the server*/
	public TaskListWrapper( DataObject parent, String taskListName, boolean isPublic, String[] allMachines)
	{
		// Builds a placeholder with no TaskList and no CIWrapper; only the name and public flag
		// are kept for the later lookup, and setOriginalObject must not run before
		// retrieveKBSObject has set a CIWrapper.
		super( (DataParent) parent, taskListName );
		
		if ( allMachines!=null && allMachines.length > 0) {
			unassignedMachines = new Vector( Arrays.asList( allMachines) );
		}
		else {
			unassignedMachines = new Vector();
		}
		unassignedMachines.addElement( "My Computer" );
		
		if ( allMachines!=null && allMachines.length > 0) {
			allValidMachines = new Vector( Arrays.asList( allMachines) );
		}
		else {
			allValidMachines = new Vector();
		}
		allValidMachines.addElement( "My Computer" );
		
		originalPublic = isPublic;
		
	}
	
	protected void init()
	{
		// A task list without machine infos is wrapped as having none; wrapChildren also wraps the
		// environment variables, so taskList must be non-null here.
		wrapChildren(taskList.getMachineInfos()==null ? new MachineInfo[0] : taskList.getMachineInfos());
	}

	/**
	 * Fills a bare TaskList with the fields a list view needs without calling the server and marks
	 * it partial. BuildNumber must be non-null; "[0]" is stored as an empty last build number, so
	 * "[0]" gives "" while "[12]" is kept as is.
	 */
	public void setMinimalTaskList(String Name, String Owner, String PublicBuild, String BuildNumber, String LastBuildDateTime)
	{
		if(taskList == null) taskList = new TaskList();
		taskList.Name = Name;
		taskList.Owner = Owner;
		if(BuildNumber.equals("[0]")) {
			taskList.LastBuildNumber = "";
		}
		else {
			taskList.LastBuildNumber = BuildNumber;
		}
		taskList.PublicBuild = PublicBuild;
		taskList.LastBuildDateTime = LastBuildDateTime;
		this.HasMinimalTaskList = true;
	}
	
	public void retrieveKBSObject()
	{		
		// Loads only when nothing or just the minimal list is held; the flag is cleared first so a
		// repeat call does not reload.
		if(taskList == null || HasMinimalTaskList) {
			HasMinimalTaskList = false;
			taskList = WorkflowDataManager.getInstance().getTaskList(false, getName(), originalPublic);
			ContinuousIntegration CI = WorkflowDataManager.getInstance().getContinuousIntegration(false, getName(), originalPublic);
			if (CI == null ) {
				CI = new ContinuousIntegration();
				CI.WorkflowName = getName();
			}
			// The CI wrapper is replaced before setOriginalObject because that method reads the
			// CI's Machine to fill originalMachine.
			setCIWrapper(new CIWrapper(this,CI));
			setOriginalObject(taskList);
			initModel();
		}
	}
	
	public void refreshKBSObject()
	{
		TaskList saveTL = taskList;
		
		// The public flag of the last loaded or saved list picks the store to query: "y" or "n" in
		// any case switches it, and any other value leaves originalPublic as it was.
		if (originalPublicBuild!=null && originalPublicBuild.equalsIgnoreCase("y")) {
			originalPublic = true;
		}
		else if (originalPublicBuild!=null && originalPublicBuild.equalsIgnoreCase("n")) {
			originalPublic = false;
		}
		
		taskList = WorkflowDataManager.getInstance().getTaskList(false, getName(), originalPublic);
		ContinuousIntegration CI = WorkflowDataManager.getInstance().getContinuousIntegration(true, getName(), originalPublic);
		if (CI == null ) {
			CI = new ContinuousIntegration();
			CI.WorkflowName = getName();
		}
		setCIWrapper(new CIWrapper(this,CI));
		// When the server returns nothing, the previous list is kept; when both are null,
		// setOriginalObject is skipped and the original fields stay unchanged.
		if (taskList==null && saveTL!=null){
			taskList = saveTL;
		}
		if (taskList!=null){
			setOriginalObject(taskList);
		}
	}
	
	public boolean isTaskListSavedOnServer()
	{
		// Existence is tested by fetching the list by name from the store chosen by
		// originalPublic.
		Object object = WorkflowDataManager.getInstance().getTaskList(false, getName(),this.originalPublic);
		if(object != null) return true;
		return false;
	}
	
	public void setOriginalObject( Object object )
	{
		// A null object becomes an empty TaskList, and null fields are recorded as "" so later
		// equals checks against the originals never meet null.
		Assert.isTrue(object == null || object instanceof TaskList);
		taskList =  (object == null ? new TaskList() : (TaskList)object);
		this.originalName = (taskList.Name != null ? taskList.Name : "");
		this.originalOwner = (taskList.Owner != null ? taskList.Owner : "");
		this.originalPublicBuild = (taskList.PublicBuild != null ? taskList.PublicBuild : "");
		if (ciWrapper.getCI() == null) {
			this.originalMachine = "";
		}
		else {
			this.originalMachine = (ciWrapper.getCI().Machine != null ? ciWrapper.getCI().Machine : "");
		}
	    // Once the originals mirror a loaded or saved list, the wrapper no longer counts as new.
	    setNewObject(false);
	}

	public String getOriginalName(){
		return this.originalName;
	}

	/**
	 * This grabs the name only of the workflow - no folder names or extension
	 */
	public String getNameOnly()
	{
		// The pending name wins over the committed one; only the text after the last '/' is kept,
		// so "team/nightly" gives "nightly", while a single leading slash at index 0 is not cut
		// ("/x" stays "/x").
		String name = "";
		if (taskList == null) {
			name = super.getName();
		}
		else if (taskList.Name == null || taskList.getName() == null) {
			return "";
		}
		else {
			name = (dirtyTaskList != null && dirtyTaskList.Name != null ? dirtyTaskList.Name : taskList.getName());
		}
		
		int i;
		if ((i=name.lastIndexOf("/"))>0){
			name = name.substring(i+1);
		}
		return name;
	}
	public String getFolder()
	{
		// The folder is everything before the last '/': "a/b/c" gives "a/b", while "c" and "/c"
		// both give "" because a slash at index 0 does not count.
		String folder = (dirtyTaskList != null && dirtyTaskList.Name != null ? dirtyTaskList.Name : (taskList != null ? taskList.getName() : null));
		if ( folder == null) {
			if (taskList == null) {
				folder = super.getName();
			}
			else if (taskList.Name == null || taskList.getName() == null) {
				return "";
			}
			else folder = taskList.getName();
		}
		
		int i;
		if ((i=folder.lastIndexOf("/"))>0){
			folder = folder.substring(0,i);
		}
		else {
			folder = "";
		}
		
		return folder;
	}
	
	public String getName()
	{
		String folder = "";
		
		// Without a task list the name given at construction is used. With one, a null committed
		// name returns "" even when a pending name exists.
		if (taskList == null) {
			folder = super.getName();			
		}
		else {
			if (taskList.getName() == null) return "";
			folder = (dirtyTaskList != null && dirtyTaskList.Name != null ? dirtyTaskList.Name : taskList.getName());
		}
		
		// Backslashes become '/' and one leading '/' is removed, so "\team\build" becomes
		// "team/build".
		folder = folder.replace('\\', '/');
		folder = folder.replaceAll("^\\/", "");
		
		return folder;
	}
	
	public Object getParent()
	{
		return parent;
	}
	
	public void addChild( Object child )
	{
	    // Taking a machine as a child takes its name out of the unassigned pool.
	    if ( child instanceof MachineInfoWrapper) {
		    unassignedMachines.removeElement( ((MachineInfoWrapper)child).getName() );
	    }
		super.addChild( child );
	}
	
	public void removeChild( Object child )
	{
	    if ( child instanceof MachineInfoWrapper) {
	    	// Removing a machine child makes its name available again.
	    	unassignedMachines.addElement( ((MachineInfoWrapper)child).getName() );
	    }
		super.removeChild( child );
	}
	
	public Object[] getChildren()
	{
		if ( children != null ) {
			// Returns a fresh array so callers cannot change the child list through it.
			return children.toArray(new Object[ children.size() ]);
		} else { 
			return new Object[0];  
		}
	}
	
	private void wrapChildren( MachineInfo[] machines)
	{
		if ( machines != null ) {
			// Replaces the child list with a new one, so earlier children are dropped from the
			// list rather than removed one by one.
			children = new ArrayList( machines.length );
			
			for ( int i = 0; i < machines.length; i++ ) {
				wrapChild( machines[i] );
			}
		}
		// Environment variables are wrapped even when no machine infos were given.
		wrapEnvVarChildren( taskList.getEnvVars() );
	}
	
	private void wrapChild( MachineInfo mi )
	{
		if(mi == null) return;
		
		/*If there is a older tasklist with a task with null as Machine, 
		 * This can cause remove Machine and add Machine operation to fail, due to the removeNode 
		 * inadvertently removes the wrong node if the machine for a task is null
		 * Therefore, I am setting the machine to be My Computer, so the remove would work correctly
		 */
		
		if(taskList.getTasks() != null){
			// Fills in "My Computer" for every task whose machine is null, as the comment above
			// explains.
			Task[] t = taskList.getTasks();
			
			for(int i=0;i<t.length;i++){
				if(t[i].getMachine() == null) {
					t[i].setMachine("My Computer");
				}
			}
		}
		// Each machine wrapper gets the task list's activities for that machine name, in sorted
		// order; addChild then takes the name out of the unassigned pool.
		addChild( new MachineInfoWrapper( this, mi, taskList.getSortedChildActivities(mi.getMachineName()) ) );
	}
	
	public void addMachine( BuildMachine machine )
	{
		/* setup some default machineInfo for this machine */
		MachineInfo mi = new MachineInfo();
		// A machine added this way runs under its own name as host name and takes part in
		// execution by default.
		mi.setMachineName( machine.getName() );
		mi.setHostName( machine.getName() );
		mi.setLocalMode( machine.isLocalMode() );
		mi.setExecute( true );
		
		wrapChild( mi );
	}

	public boolean isMyComputerExecute()
	{
		boolean canExecute = false;
		try {
			// A missing "My Computer" child or an EditCheckException from getExecute both count as
			// not executable.
			MachineInfoWrapper myComputer = (MachineInfoWrapper)getChildNamed( "My Computer" );
			canExecute = myComputer != null && myComputer.getExecute( false );
		} 
		catch ( EditCheckException e ){}
		return canExecute;
	}
	
	public void startEdit( )
	{
		// Only fires a model event so listeners can react to the start of editing; nothing is
		// copied yet, since the dirty list is created on the first set call.
		fireModelObjectChanged( this, -1, "", null, null ); 	
	}
	
	public void endEdit( )
	{
		// Pending edits are dropped from the wrapper and from every machine child before anything
		// is restored.
		disposeDirtyTaskList();
		/* If this was a new TaskListWrapper, and it was not saved, */
		/* restore the original object. */
		if ( !wasSaved ) { 
			// When no edit ever created a dirty list and nothing was saved, the children are
			// rebuilt from the committed task list.
			restoreOriginalObject();
		}
		/*If this was a new TaskListWrapper and it was not saved, remove from the memory caches.*/
		if(this.isNewObject())
		{
			try {
				// An unsaved new workflow is taken out of the data manager's caches; a failure
				// here is only logged so closing the editor still completes.
				WorkflowDataManager.getInstance().deleteTaskListWrapper(this);
			} catch (DataException de) {
				Activator.log("Caught a DataException while attempting to delete an new Workflow that was not saved.", 
						IStatus.WARNING,de);
			}
		}
		
		fireModelObjectChanged( this, -2, "", null, null ); 
	}
	
	public boolean isNewObject()
	{
		return isNewObject;
	}
	
	public void setNewObject(boolean newObject)
	{
		// A new object has no original name, so editCheckName always runs its duplicate check and
		// the save is not matched to an existing record.
		if (newObject) {
			this.originalName = "";
		}
		
		this.isNewObject = newObject;
	}
	
	/* Used by derrived classes to restore the original state the model prior to editing. */
	public void restoreOriginalObject()
	{
		/* restore working copy for viewing */
		removeAllChildren();
		// Rebuilds the children from the committed taskList, which discards machine edits held
		// only in the child wrappers.
		init();
		fireModelObjectChanged( this, 5, null, null, null );
	}
	
	public void doSave() 
			throws EditCheckException, 
			DataException
			{
		// Stays true if commit throws, so callers can see the save failed validation.
		hasErrors = true;
		commit();
		hasErrors = false;

		// The original name and public flag let the data manager locate the record as it was
		// before this edit, which matters when the name or visibility changed.
		SessionManager.getSession().getDataManager().saveTaskList( taskList , originalName, originalPublicBuild );

		// A pending schedule is saved; otherwise an empty schedule name, which setSchedule(null)
		// leads commit to write, deletes the server schedule and the cached copy.
		if ( dirtySchedule != null ) {
			SessionManager.getSession().getDataManager().saveSchedule( dirtySchedule , 0 );
		}
		else if ( "".equals( taskList.Schedule ) ) {
			/* the schedule cleared while editing is deleted with the save */
			deleteSchedule();
			schedule = null;
		}

		if ( ciWrapper != null ) {
			// CI settings are saved with all four original values so the server can match the
			// existing entry.
			SessionManager.getSession().getDataManager().saveContinuousIntegration(ciWrapper.getCI(), originalName, originalMachine, originalOwner, originalPublicBuild);
		}
		
		/*if the private or public status of a workflows changes, 
		 * we will need to reset its parent
		 * */
		if(!taskList.PublicBuild.equals(originalPublicBuild)){
			// A changed public flag moves the wrapper to the other parent; the comparison uses
			// originalPublicBuild, which is still the value from before this save.
			WorkflowDataManager.getInstance().resetTaskListWrapperParent(this);
		}
		
		// The old name is captured before setOriginalObject overwrites originalName, so the rename
		// event below can still be detected.
		String savedName = originalName;
		dirtyTaskList = null;
		setOriginalObject( taskList );
		// Fire a name change event if the name of the Workflow has changed.
		if ( ! taskList.Name.equals( savedName ) ) {
			fireModelObjectChanged( this, 0, "Name", null, null );
		}

		//Set wasSaved to indicate the model was saved.
		wasSaved = true;
		this.isDuplicate = false;
		// wasSaved keeps endEdit from restoring the old object, and the duplicate flag is cleared
		// now that a record exists.
		fireModelObjectChanged( this, 3, null, null, null );
			}

	private void commit( )
	throws EditCheckException
	{
		// Validates the pending name only; the next line stores it through getName(), which also
		// strips a leading slash.
		getName( true );
		taskList.Name = getName();
		taskList.BuildLabel = getBuildLabel( true );
		taskList.BuildNumber = getBuildNumber( true );
		// The last build number is copied without a check, since it is often empty.
		taskList.LastBuildNumber = getLastBuildNumber( false );
		taskList.PublicBuild = getPublicBuild( true );
		// Owner is always the session user, and it is set before getSchedule so a pending schedule
		// copies the new owner.
		taskList.Owner = getOwner( true );
		getSchedule( true );
		// A pending schedule contributes its name; otherwise the pending or committed schedule
		// name is kept, which is "" after setSchedule(null).
		taskList.Schedule = ( dirtySchedule != null ? dirtySchedule.getName() : getScheduleName( true ) );
		ciWrapper.commit(true);
		taskList.SaveMetrics = getSaveMetrics( true );
		
		boolean isPrivate = false;
		
		//check whether this is a private build
		if ( taskList.PublicBuild.equals("n") )
		{
			// Only the exact value "n" marks a private workflow here.
			isPrivate = true;
		}
		
		taskList.EnvVars = getEnvVars( true );


		if ( children != null && children.size() > 0) {
			MachineInfo[] miA = new MachineInfo[children.size()];
			Vector tasks = new Vector();
			//Ensure that the build dir is set properly on each MachineWrapper
			for ( int i = 0; i < children.size(); i++ ) {
				// Each machine first receives the workflow default build directory, then commits
				// its own edits, and only then is its MachineInfo read.
				MachineInfoWrapper m = (MachineInfoWrapper)children.get(i);
				//forces the workflow default build dir to propagate down
				m.getBuildDir(false,defaultBuildDir);

				((MachineInfoWrapper)children.get(i)).commit();
				miA[i] = ((MachineInfoWrapper)children.get(i)).getMachineInfo();
				
				
				// If this is a private Workflow, be sure to update the local machine's host information.
				if ( isPrivate && miA[i].getMachineName().equals("My Computer"))
				{
					try
					{
						// For private workflows the local entry records this host's name; if
						// lookup fails the message is printed and the old host name stays.
						miA[i].setHostName(InetAddress.getLocalHost().getHostName());
					}
					catch ( Exception e )
					{
						System.out.println("Caught Exception while retrieving the local host name for the Workflow " + this.getName() + "." );
					}
				}

				// Tasks from all machines are gathered in child order into one flat array for the
				// task list.
				List taskWrappers = ((MachineInfoWrapper)children.get(i)).getChildrenAsList();
				if ( taskWrappers != null ) {
					tasks.addAll( taskWrappers );
				}
			}
			taskList.setMachineInfos( miA );
			
			Task[] tasksA = new Task[tasks.size()];
			for ( int i = 0; i < tasks.size(); i++ ) {
				tasksA[i] = ((TaskWrapper)tasks.elementAt(i)).getTask();
			}
			taskList.setTasks( tasksA );
		}
		else {
			// A workflow with no machines is rejected; the scalar fields above were already
			// written into taskList, and the dirty list is kept because disposal below is skipped.
			EditCheckUtils.throwEditCheckException(this, getName(), 
					getName() + " does not have any Machines to run on. Please add a Machine and at least one Activity.");		
		}
		
		disposeDirtyTaskList();
	}
	
	public String[] getUnassignedMachines()
	{
		// The server is consulted only while the pool is non-empty; once empty, this returns null
		// and the pools are not refreshed here.
		if ( unassignedMachines != null && unassignedMachines.size() > 0) {
			SessionManager session = SessionManager.getSession();
			try {
				Vector allnames = new Vector();
				// Pool names from the server plus "My Computer" become the new valid list, and the
				// unassigned pool is rebuilt as those names with no matching child; for pools A
				// and B with child A the result is B and "My Computer".
				String n[] = session.getOmClient().getPoolNames(); // this consults the server for machine info
				allnames.addAll( Arrays.asList( n) );
				allnames.add( "My Computer" );
				allValidMachines = allnames;
				
				Vector unused = new Vector();
				Object[] child = getChildren();
				for ( int i = 0; i < allnames.size(); i++ ) {
					if ( child != null ) {
						boolean found = false;
						for ( int j = 0; j < child.length; j++ ) {
							if ( child[ j ] instanceof MachineInfoWrapper) {
								MachineInfoWrapper mach = (MachineInfoWrapper)child[ j ];
								if ( mach.getName().equals( allnames.get( i )) ) {
									found = true;
									break;
								}
							}
						}
						if ( !found ) {
							unused.add( allnames.get( i ) );
						}
					}
				}
				
				unassignedMachines = unused;
			} catch ( ServerInterfaceException e ) {
			}
			String[] strA = new String[ unassignedMachines.size() ];
			return (String[])unassignedMachines.toArray( strA );
		}
		
		return null;
	}
	

	public String[] getAllValidMachines()
	{
			if ( allValidMachines != null && allValidMachines.size() > 0) {
				String[] validMachines = new String[ allValidMachines.size() ];
				return (String[])allValidMachines.toArray( validMachines );
			}
		
		return null;
	}
	
	/**
	 * Returns a copy of the valid names without currentMachine, for offering replacements for a
	 * machine; Vector.remove drops only the first match.
	 */
	public String[] getAllValidMachines( String currentMachine )
	{
			if ( allValidMachines != null && allValidMachines.size() > 0) {
				Vector temp = new Vector();
				temp.addAll( allValidMachines );
				temp.remove( currentMachine );
				String[] validMachines = new String[ temp.size() ];
				return (String[])temp.toArray( validMachines );
			}
		
		return null;
	}
	

	public MachineInfoWrapper[] getExecuteMachines()
	{
		// Children are assumed to be machine wrappers; the result is null without a child list and
		// empty when none is marked for execution.
		if(children != null) {
			List exMachines = new ArrayList();
			for(int i=0;i<children.size();i++){
				if(((MachineInfoWrapper)children.get(i)).getMachineInfo().isExecute()){
					exMachines.add(children.get(i));
				}
			}
			
			return (MachineInfoWrapper[])exMachines.toArray(new MachineInfoWrapper[exMachines.size()]);
		}
		return null;
	}

	public boolean canAddMachines()
	{
		// Adding is allowed while any machine name is still unassigned.
		if ( unassignedMachines != null && unassignedMachines.size() > 0) {
			return true;
		}
		return false;
	}

	public boolean canSwapMachines()
	{
		// Swapping uses the same test as adding, since a swap needs a free machine to move to.
		if ( unassignedMachines != null && unassignedMachines.size() > 0) {
			return true;
		}
		return false;
	}


	public String getLastExecuteDate()
	{
		// A date set through setLastExecuteDate overrides the one stored in the task list.
		if ( lastExecuteDate == null ) {
			return taskList.getLastBuildDateTime();
		}
		else {
			return lastExecuteDate;
		}
	}

	public void setLastExecuteDate( String lastExecuteDate )
	{
		this.lastExecuteDate = lastExecuteDate;
	}

	/**
	 * Return the current TaskList object.
	 */
	public TaskList getTaskList()
	{
		return taskList;
	}

	/**
	 * Get the Schedule from the Knowledge Base.
	 */
	private Schedule retrieveSchedule()
	{
		Schedule schedule = null;
		
		try
		{
			// Returns null when the data manager fails, after logging, so getSchedule tries again
			// on its next call.
			schedule = WorkflowDataManager.getInstance().getSchedule( this );
		}
		catch ( DataException de ) 
		{
			Activator.log("Caught a DataException while attempting to retrieve the Schedule from the Knowledge Base Server.", 
									IStatus.ERROR, de);
		}
		
		return schedule;
	}

	/**
	 * Delete the Schedule on the Knowledge Base.
	 */
	private void deleteSchedule()
	{
		try
		{
			WorkflowDataManager.getInstance().deleteSchedule( this );
		}
		catch( DataException de )
		{
			Activator.log("Caught a DataException while attempting to delete the Schedule on the Knowledge Base Server.", 
									IStatus.ERROR, de);
		}
	}

	public String getName( boolean editCheck )
	throws EditCheckException
	{
		// Unlike getName(), only backslashes are converted and a leading slash is kept; editCheck
		// runs the full name validation.
		String check = (dirtyTaskList != null && dirtyTaskList.Name != null ? dirtyTaskList.getName() : taskList.getName());
		check = check.replace("\\","/");
		if(editCheck){ editCheckName( check ); }
		return check;
	}

	public String getBuildLabel( boolean editCheck )
	throws EditCheckException
	{
		String check = (dirtyTaskList != null && dirtyTaskList.BuildLabel != null ? dirtyTaskList.BuildLabel : taskList.BuildLabel);
		if(editCheck){ editCheckBuildLabel( check ); }
		return check;
	}

	public String getBuildNumber( boolean editCheck )
	throws EditCheckException
	{
		String check = (dirtyTaskList != null && dirtyTaskList.BuildNumber != null ? dirtyTaskList.BuildNumber : taskList.BuildNumber);
		// An empty or missing build number defaults to "[0]", so the null-or-empty check that
		// follows passes.
		if (check == null || check.equals(""))
		{
			check = "[0]";
		}
				
		if(editCheck){ editCheckBuildNumber( check ); }
		return check;
	}

	public String getLastBuildNumber( boolean editCheck )
	throws EditCheckException
	{
		// The check applies the build number rules even though this is the last number, so an
		// empty value would fail when editCheck is true.
		String check = (dirtyTaskList != null && dirtyTaskList.LastBuildNumber != null ? dirtyTaskList.LastBuildNumber: taskList.getLastBuildNumber());
		if(editCheck){ editCheckBuildNumber( check ); }
		return check;
	}

	public String getPublicBuild( boolean editCheck )
	throws EditCheckException
	{
		String check = (dirtyTaskList != null && dirtyTaskList.PublicBuild != null ? dirtyTaskList.PublicBuild : taskList.PublicBuild);
		if(editCheck){ editCheckPublicBuild( check ); }
		return check;
	}

	public boolean isPublicBuild( boolean editCheck )
	throws EditCheckException
	{
		String publicStr = getPublicBuild(editCheck);
		// Only the exact values "y" and "true" count as public; "Y" or "n" give false.
		if(publicStr.equals("y") || publicStr.equals("true"))
		{
			return true;
		}
		return false;
	}
	
	public boolean getSaveMetrics( boolean editCheck )
	throws EditCheckException
	{
		// Once a dirty list exists its SaveMetrics is always used, because checkDirtyTaskList
		// copied the committed value into it.
		boolean check = ( dirtyTaskList != null ? dirtyTaskList.SaveMetrics : taskList.SaveMetrics );
		if(editCheck){ editCheckSaveMetrics( check ); }
		return check;
	}

	public String getOwner( boolean editCheck )
	throws EditCheckException
	{
		// The parameter is ignored; ownership always comes from the session user.
		return SessionManager.getSession().getUserName();
	}

	public String getScheduleName( boolean editCheck )
	throws EditCheckException
	{
		String check = (dirtyTaskList != null && dirtyTaskList.Schedule != null ? dirtyTaskList.Schedule : taskList.Schedule);
		if(editCheck) { editCheckScheduleName( check ); }
		return check;
	}

	public Schedule getSchedule( boolean editCheck )
	throws EditCheckException
	{
		// A pending schedule is stamped on each call with the current owner, name and public flag,
		// so it follows renames made during editing.
		if ( dirtySchedule != null ) {
			dirtySchedule.setOwner(taskList.getOwner());
			dirtySchedule.setName(getName(false));
			dirtySchedule.setPublicBuild(getPublicBuild(false));
			return dirtySchedule;
		}  
		else {
			if ( schedule == null )	{
				// The server copy is fetched once and cached; a null result is not cached and is
				// looked up again next time.
				schedule = retrieveSchedule();
			}
		}
		return schedule;
	}
	


	public CIWrapper getCIWrapper() {
		return ciWrapper;
	}

	public void setCIWrapper(CIWrapper ciWrapper) {
		this.ciWrapper = ciWrapper;
	}

	public EnvVar[] getEnvVars( boolean editCheck )
	throws EditCheckException
	{
		// Pending environment variables replace the committed ones as a whole.
		EnvVar[] envVars = (hasDirtyEnvVars() ? getDirtyEnvVars() : taskList.EnvVars);
		if(editCheck){ editCheckEnvVars( envVars ); }
		return envVars;
	}

	
	private void checkDirtyTaskList()
	{
		// Created on the first edit only; because wasSaved is set here, even an edit that then
		// fails validation keeps endEdit from restoring the original.
		if ( dirtyTaskList == null ) {
			dirtyTaskList = new TaskList();
			dirtyTaskList.SaveMetrics = taskList.SaveMetrics;
			wasSaved = true;//Automatically set 'wasSaved' to be true, once they make a dirty task list.
		}
	}


	private void disposeDirtyTaskList()
	{
		// Clears pending values at all three levels: the task list fields, its environment
		// variables and each machine's pending MachineInfo.
		dirtyTaskList = null;
		disposeDirtyEnvVars();
		if ( children != null && children.size() > 0) {
			for ( int i = 0; i < children.size(); i++ ) {
				((MachineInfoWrapper)children.get(i)).disposeDirtyMachineInfo();
			}
		}
	}


	public void setName( String folder, String name )
	throws EditCheckException
	{
		// The dirty list is created before validation, so a rejected name still counts as an edit.
		checkDirtyTaskList();

		name = name.trim();		
		if(editCheckName( name ))
		{
			folder = folder.trim();
			if(editCheckFolder( folder ))
			{
				String oldValue = taskList.getName();
				// Folder and name are joined with '/' and a leading slash removed: folder "team"
				// and name "nightly" give "team/nightly", an empty folder gives "nightly".
				String value = folder + "/" + name;	
				value = value.replaceAll("^\\/", "");
				dirtyTaskList.setName( value );
				// The old value in the event is the committed name, not an earlier pending one.
				fireModelObjectChanged( this, 0, "Name", oldValue, value );
			}
		}
	}
	public void setName( String name )
	throws EditCheckException
	{
		checkDirtyTaskList();

		name = name.trim();

		if(editCheckName( name ))
		{
			// The name is stored as given after trimming; no folder is added.
			String oldValue = taskList.getName();
			dirtyTaskList.setName( name );
			fireModelObjectChanged( this, 0, "Name", oldValue, name );
		}
	}
	
	public void setBuildNumber(String number )
	throws EditCheckException
	{
		checkDirtyTaskList();

		number = number.trim();

		// An empty number is passed to the null-or-empty check before it is stored.
		if(editCheckBuildNumber( number ))
		{
			String oldValue = taskList.getBuildNumber();
			dirtyTaskList.setBuildNumber( number );
			fireModelObjectChanged( this, 0, "BuildNumber", oldValue, number );
		}
	}
	
	public void setLastBuildNumber(String number )
	{
		// No validation is done, so any value, including empty, is recorded.
		checkDirtyTaskList();

			String oldValue = taskList.getLastBuildNumber();
			dirtyTaskList.setLastBuildNumber( number );
			fireModelObjectChanged( this, 0, "LastBuildNumber", oldValue, number );

	}

	public void resetBuildNumberPattern() {
		checkDirtyTaskList();
		
		try {
			getBuildNumber( false );
		} catch (EditCheckException ece) {
			System.err.println(ece.getMessage());
		}
		// An empty last build number makes getCleanLastBuildNumber return "" until the next build
		// sets it.
		dirtyTaskList.setLastBuildNumber( "" );

	}
	
	public String getCleanLastBuildNumber() {
		String lastBuildNumber = "";
		
		try {
			lastBuildNumber = getLastBuildNumber( false );
		} catch (EditCheckException ece) {
			System.err.println(ece.getMessage());
		}

		// All square brackets are removed: "[12]" gives "12", and "[1].[3]" gives "1.3".
		if ( lastBuildNumber != null && !lastBuildNumber.equals("") ) {
			String cleanBuildNumber = lastBuildNumber.replaceAll("\\[", "");
			cleanBuildNumber = cleanBuildNumber.replaceAll("\\]", "");
			return cleanBuildNumber;
		}

		
		return "";
	}
	
	public void setLabel( String label )
	throws EditCheckException
	{
		checkDirtyTaskList();

		label = label.trim();

		if(editCheckBuildLabel( label ))
		{
			String oldValue = taskList.getBuildLabel();
			dirtyTaskList.setBuildLabel( label );
			fireModelObjectChanged( this, 0, "BuildLabel", oldValue, label );
		}
	}

	public void setPublic( boolean isPublic )
	throws EditCheckException
	{
		checkDirtyTaskList();

		// The boolean is stored as "y" or "n", the forms read by isPublicBuild and commit.
		String publicStr = "y";

		if ( isPublic == false ) {
			publicStr = "n";
		}

		if(editCheckPublicBuild( publicStr ))
		{
			String oldValue = taskList.getPublicBuild();
			dirtyTaskList.setPublicBuild( publicStr );
			fireModelObjectChanged( this, 0, "PublicBuild", oldValue, dirtyTaskList.getPublicBuild() );
		}
	}

	public boolean isDuplicate()
	{
		return isDuplicate;
	}

	public void setDuplicate( boolean isDuplicate )
	{
		// Clearing name and owner makes the copy save as a new record and makes editCheckName test
		// its name for duplicates.
		if(isDuplicate){
			this.originalName = "";
			this.originalOwner = "";
		}
		this.isDuplicate = isDuplicate;
	}

	public void setSaveMetrics( boolean saveMetrics )
	throws EditCheckException
	{
		checkDirtyTaskList();

		if(editCheckSaveMetrics( saveMetrics ))
		{
			boolean oldValue = taskList.isSaveMetrics();
			dirtyTaskList.setSaveMetrics( saveMetrics );
			fireModelObjectChanged( this, 0, "isSaveMetrics", new Boolean(oldValue), new Boolean(saveMetrics) );
		}
	}

	public void addMachineInfo( String machineName )
	{
		/* setup some default machineInfo for this machine */
		MachineInfo mi = new MachineInfo();
		mi.setMachineName( machineName );
		
		wrapChild( mi );
		
	}
	
	public void setSchedule( Schedule schedule )
	throws EditCheckException
	{
		if ( schedule == null ) {
			// Clearing sets an empty schedule name so doSave deletes the server schedule; no model
			// event is fired in this case.
			dirtySchedule = null;
			checkDirtyTaskList();
			dirtyTaskList.Schedule = "";
		}
		else {
			// A non-null schedule is held pending only after its fields and cron string pass
			// validation.
			if( editCheckSchedule( schedule ) )	{
				dirtySchedule = schedule;
				fireModelObjectChanged( this, 0, "Schedule", this.schedule, dirtySchedule );
			}
		}
	}

	public void editCheckForExecute()
	throws EditCheckException
	{
		/* verify that there is at least one machine defnied for this tasklist */
		MachineInfo[] machines = taskList.getMachineInfos();

		if ( machines == null || machines.length <= 0 ) {
			EditCheckUtils.throwEditCheckException( this, "Workflow", "There are currently no Machines selected to be included in a full execute for this Workflow.  Please select at least one Machine to be included in full build execution.", 0 );
		}

		/* verify that the each Machine has a build directory defined */
		for ( int i = 0; i < machines.length; i++ ) {
			
			// Stops at the first machine without an initial build directory and names it in the
			// message.
			if ( machines[i].getInitialBuildDirectory() == null || machines[i].getInitialBuildDirectory().equals( "" ) ) {
				int type = 1;
				if(!machines[i].getMachineName().equals( "My Computer") ) type = 1;
				EditCheckUtils.throwEditCheckException( this, "Output Directory Warning", "There is no output directory defined for the " + machines[i].getMachineName() + " Machine. Please assign a valid directory prior to execution.", type );
			}
		}
	}

	protected boolean editCheckFolder( String name )
	throws EditCheckException
	{
		// Both checks throw on a bad folder; reaching the return means the folder passed.
		EditCheckUtils.containsInvalidFolderChars( this, "Workflow Name", name );
		EditCheckUtils.containsDoubleQuoteChars(this, "Workflow Name", name);
		
		return true;
	}
	
	protected boolean editCheckName( String name )
	throws EditCheckException
	{
		String saveName = name;
		EditCheckUtils.isNullOrEmpty( this, "Workflow Name", name );
		// Names under "deploy services/" or "workflow services/" lose that prefix and are checked
		// with the general character rules; other names get the folder character rules.
		if(name.contains( "deploy services" )){
			name = name.replace( "deploy services/", "" );
			EditCheckUtils.containsInvalidChars( this, "Workflow Name", name );
		}
		else if(name.contains( "workflow services" )){
			name = name.replace( "workflow services/", "" );
			EditCheckUtils.containsInvalidChars( this, "Workflow Name", name );
		}
		else{
			EditCheckUtils.containsInvalidFolderChars( this, "Workflow Name", name );
		}
		EditCheckUtils.containsDoubleQuoteChars(this, "Workflow Name", name);

		String machine = "";
		
		String [] wfs = null;
		// Duplicates are checked only when the name differs from the original; comparison is
		// case-insensitive against private and then public job names, and a failed lookup skips
		// that list.
		if(!saveName.equals( this.originalName)){
			int k = 0;
			name = saveName;

			try {
				wfs = SessionManager.getSession().getDataManager().getPrivateJobNames(false);
			} catch (DataException e) {wfs = null;}
			if(wfs != null){
				for (k=0;k<wfs.length;k++){
					if ( wfs[k].equalsIgnoreCase( name )) {
						EditCheckUtils.throwEditCheckException(this, "Workflow Name", "Duplicate Workflow Name.");
					}
				}				
			}
			
			wfs = null;
			try {
				wfs = SessionManager.getSession().getDataManager().getPublicJobNames(false);
			} catch (DataException e) {wfs= null;}
			if(wfs != null){
				for (k=0;k<wfs.length;k++){
					if ( wfs[k].equalsIgnoreCase( name )) {
						EditCheckUtils.throwEditCheckException(this, "Workflow Name", "Duplicate Workflow Name.");
					}
				}				
			}
			
			
			name = saveName;
			// Service names are also tested in their swapped form, so "deploy services/x" is
			// rejected when "workflow services/x" exists, and the reverse.
			if ((name.contains("workflow services")) || name.contains("deploy services")){

				String DsWfsName = name;
				if(DsWfsName.contains( "deploy services" )){
					DsWfsName = DsWfsName.replace( "deploy services", "workflow services" );
				}
				else if(DsWfsName.contains("workflow services")){
					DsWfsName = DsWfsName.replace( "workflow services", "deploy services" );
				}
				
				wfs = null;
				try {
					wfs = SessionManager.getSession().getDataManager().getDeployServiceNames(false);
				} catch (DataException e) {wfs =null;}
				if(wfs != null){
					for (k=0;k<wfs.length;k++){
						if ( wfs[k].equalsIgnoreCase( name ) || wfs[k].equalsIgnoreCase( DsWfsName )) {
							EditCheckUtils.throwEditCheckException(this, "Duplicate Name", "Duplicate Deploy or Workflow Service Name.");
						}
					}				
				}
				
				wfs = null;
				try {
					wfs = SessionManager.getSession().getDataManager().getWorkflowServiceNames(false);
				} catch (DataException e) { wfs = null;}
				if(wfs != null){
					for (k=0;k<wfs.length;k++){
						if ( wfs[k].equalsIgnoreCase( name ) || wfs[k].equalsIgnoreCase( DsWfsName )) {
							EditCheckUtils.throwEditCheckException(this, "Duplicate Name", "Duplicate Deploy or Workflow Service Name.");
						}
					}				
				}

			}
		}
		
		
		// The length check uses the longest valid machine name and the user id, or "public" for
		// public workflows.
		String [] ml = getAllValidMachines();
		if (ml != null){
			for (int i=0;i<ml.length;i++){
				if (ml[i].length()>machine.length()){
					machine = ml[i];
				}
			}
		}
		
		String userID = SessionManager.getSession().getUserName();
		if(isPublicBuild(false)){
			userID = "public";
		}
			
		EditCheckUtils.logLength(this, "Workflow Name", name, machine, userID);
		
		return true;
	}

	protected boolean editCheckBuildNumber( String number )
	throws EditCheckException
	{
		EditCheckUtils.isNullOrEmpty( this, "Build Number", number );
		return true;
	}

	protected boolean editCheckBuildLabel( String label )
	throws EditCheckException
	{
		if(label != null){
			EditCheckUtils.containsInvalidChars( this, "Workflow Label", label );
		}

		return true;
	}

	protected boolean editCheckPublicBuild( String isPublic )
	throws EditCheckException
	{
		return true;
	}

	protected boolean editCheckSaveMetrics( boolean saveMetrics )
	throws EditCheckException
	{
		return true;
	}

	protected boolean editCheckOwner( String owner )
	throws EditCheckException
	{
		return true;
	}

	protected boolean editCheckScheduleName( String ScheduleName )
	throws EditCheckException
	{
		return true;
	}

	protected boolean editCheckSchedule( Schedule schedule )
	throws EditCheckException
	{
		// All five cron fields must be filled, and one of dates and days must be "?", since both
		// together are rejected.
		EditCheckUtils.isNullOrEmpty( this, "Schedule Minutes", schedule.minutes );
		EditCheckUtils.isNullOrEmpty( this, "Schedule Hours", schedule.hours );
		EditCheckUtils.isNullOrEmpty( this, "Schedule Dates", schedule.dates );
		EditCheckUtils.isNullOrEmpty( this, "Schedule Months", schedule.months );
		EditCheckUtils.isNullOrEmpty( this, "Schedule Days", schedule.days );
		if( !schedule.dates.equals( "?" ) && !schedule.days.equals( "?" ) )
		{
			throw new EditCheckException( this, "Schedule Cron String", "The structure of the cron scheduling fields is incorrect: Support for specifying both a \"Date\" AND a \"Weekday\" value is not implemented. Please enter \"?\" in one of the two fields to ignore the parameter." );
		}

		CronUtility cronUtil = new CronUtility();
		try
		{
			// A cron string that does not parse becomes an EditCheckException carrying the
			// parser's message.
			cronUtil.setCronExpression( schedule.getCronString() );
			return true;
		}
		catch ( ParseException pe )
		{
			throw new EditCheckException( this, "Schedule Cron String", "The structure of the cron scheduling fields is incorrect: "+pe.getMessage() );
		}
	}

	protected boolean editCheckMachines( )
	throws EditCheckException
	{
		return true;
	}

	protected EnvVar[] editCheckEnvVars( EnvVar[] envVars )
	throws EditCheckException
	{
		return envVars;
	}

	public Hashtable editCheckUndefinedMacros( String machine )
	{
		Hashtable<String, Vector> undefinedMacros = new Hashtable<String, Vector>();
		ArrayList<String> mlist = new ArrayList<String>();
		// A null machine means every machine of the committed task list; only machines with at
		// least one undefined macro appear in the table, which is empty when none do.
		if( machine == null )
		{
			TaskList tl = getTaskList();
			MachineInfo[] mfi = tl.getMachineInfos();
			if( mfi == null || mfi.length == 0 )
			{
				return undefinedMacros;
			}
			for( int i=0; i<mfi.length; i++ )
			{
				mlist.add( mfi[i].getMachineName() );
			}
		}
		else
		{
			mlist.add( machine );
		}
		for( int j=0; j<mlist.size(); j++ )
		{
			machine = mlist.get(j);
			Vector macros = new Vector( getTaskList().getUndefinedMacros( machine ) );
			if( macros.size() > 0 )
			{
				undefinedMacros.put( machine, macros );
			}
		}
		
		return undefinedMacros;
	}

	
	public Hashtable editCheckUndefinedMacroInBuildDirHash( String machineName )
	{
		Hashtable machineNameToUndefined = new Hashtable();
		Object[] children = null;
		// A non-empty machine name limits the check to that child; when no child has that name,
		// null is returned.
		if (machineName!=null && !machineName.equals("")){
			Object child = getChildNamed(machineName);
			if (child !=null){
				children = new Object[1];
				children[0] = child;
			}
		}
		else{
			children = getChildren();
		}
		
		if (children != null){
			if (children.length>0){
				for (int i=0;i<children.length;i++){
					// Each child that can validate build dirs is checked along with its children;
					// only exceptions of type -100 contribute, with their failed object merged
					// under the child's name.
					if (children[i] instanceof IBuildDirValidator&&children[i] instanceof DataParent){
						try {
							EditCheckUtils.buildDirContainsUndefinedMacros( (IBuildDirValidator)children[i], true);			
						} catch (EditCheckException ece) {
							if (ece.getType()==-100){
								updateUndefinedMacroHash(machineNameToUndefined,((DataParent)children[i]).getName(),(Vector)ece.getFailedObject());
							}

						}

						//check children
						Object[] grandChildren = ((DataParent)children[i]).getChildren();
						if (grandChildren != null){
							for (int j=0;j<grandChildren.length;j++){
								if (grandChildren[j] instanceof IBuildDirValidator){
									try {
										EditCheckUtils.buildDirContainsUndefinedMacros( (IBuildDirValidator)grandChildren[j], true);			
									} catch (EditCheckException ece) {
										if (ece.getType()==-100){
											updateUndefinedMacroHash(machineNameToUndefined,((DataParent)children[i]).getName(),(Vector)ece.getFailedObject());
										}

									}
								}
							}

						}
						
					}
				}

				
				// An empty result gives null rather than an empty table.
				if (machineNameToUndefined.size() > 0){
					return machineNameToUndefined;
				}
			
				
			}
		}
		
		return null;
		
	}
	
	private void updateUndefinedMacroHash(Hashtable machineNameToUndefined,String machineName,Vector undefined)
	{
		// Empty names and empty lists are ignored; when the machine already has entries, old ones
		// missing from the new vector are appended, so [A,B] then [B,C] gives [B,C,A].
		if (machineName != null && !machineName.equals("")){
			if (undefined != null && undefined.size()>0){
				if (machineNameToUndefined==null){
					machineNameToUndefined = new Hashtable();
				}
				//check the value, we want the overall list
				if (machineNameToUndefined.containsKey(machineName)){
					Vector oldUndef = (Vector)machineNameToUndefined.get(machineName);
					for (int i=0;i<oldUndef.size();i++){
						if (!undefined.contains(oldUndef.elementAt(i))){
							undefined.add(oldUndef.elementAt(i));
						}
					}
				}
				machineNameToUndefined.put(machineName, undefined);
			}
		}
	}

	/*IPersistableElement*/
	public boolean exists()
	{
		// Returns false, so the editor input is not offered for restoring.
		return false;
	}

	public ImageDescriptor getImageDescriptor()
	{
		return SessionManager.getImageDescriptor("workflow.png");
	}

	public IPersistableElement getPersistable()
	{
		return null;
	}

	/* a saved workflow's editor is found again by its name after the model was reloaded */
	public boolean equals(Object object)
	{
		// A new unsaved workflow equals only itself; saved ones match by normalized name.
		return object == this || (object instanceof TaskListWrapper && !isNewObject && !((TaskListWrapper)object).isNewObject
				&& getName().equals(((TaskListWrapper)object).getName()));
	}

	public int hashCode()
	{
		// Derived from getName, so it changes when a pending rename changes the name.
		return getName().hashCode();
	}

	public String getToolTipText()
	{
		return getName();
	}

	public boolean testAttribute(Object target, String name, String value)
	{
		TaskListWrapper tlw = (TaskListWrapper)target;
	
		// Loads the full task list first so the public flag tested below is current.
		retrieveKBSObject();
		
		try {
			//if this isn't a public workflow, we don't really care about read access.
			if(name.equalsIgnoreCase("canRead") && "n".equalsIgnoreCase(tlw.getPublicBuild(false)))
				return true;
		} catch (EditCheckException e) {}
		
		// Every other attribute, and read access to public workflows, is decided by the enablement
		// factory.
		return EnablementFactory.testAttribute(target, name, value);
	}

	public boolean testAttribute(String attributeName, String attributeValue)
	{
		// Owner test compares the session user with the committed owner; the machine test is true
		// while any name is unassigned; any other attribute is true.
		if(attributeName.equalsIgnoreCase("isOwner")){
			return isCurrentUserOwner();
		}
		else if(attributeName.equalsIgnoreCase("availableMachines")){
			return unassignedMachines !=null & unassignedMachines.size() > 0;
		}
		return true;
	}


	@Override
	public int getObjectType() {
		return 2;
	}


	@Override
	public String getSecurityLabel() {
		// Label is "public|" followed by the normalized workflow name.
		return "public|"+getName();
	}
	
	@Override
	public boolean canWrite() {
		
		// Write access is granted only to the owner recorded in the committed task list.
		return this.isCurrentUserOwner();
	}

	public boolean isMachineValid(String machine)
	{
		// Uses the valid pool, which getUnassignedMachines may have replaced with the server's
		// pool names.
		return allValidMachines.contains(machine);
	}

	private boolean isCurrentUserOwner(){
		// An exact, case-sensitive comparison with the session's user name.
		return SessionManager.getSession().getUserName().equals(this.taskList.getOwner());
	}
}
