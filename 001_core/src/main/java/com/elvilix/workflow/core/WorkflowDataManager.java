/*
 * Builds and holds the client-side workflow model. It fetches workflow, deploy-service,
 * workflow-service and history names from the session's data manager and arranges them into
 * separate DataParent trees, turning "/"-separated names into folder nodes and keeping lookup maps
 * from names and folder keys to nodes. Each tree is built lazily by its get...Root accessor, and
 * every tree build ends with an attempt to connect to the Build Manager server, which fills the
 * user security table and the server host and port. The class also caches activity descriptors by
 * adapter category and remote build machines by name, and it delivers activity events to listeners
 * on the display thread. The most recently constructed instance is kept as a shared singleton.
 */
package com.elvilix.workflow.core;

import com.elvilix.core.ClientLogManager;
import com.elvilix.core.IApplicationConstants;
import com.elvilix.core.ResourceManager;
import com.elvilix.core.SessionManager;
import com.elvilix.core.Utils;
import com.elvilix.core.events.ActivityEvent;
import com.elvilix.core.events.IActivityEventListener;
import com.elvilix.core.exceptions.DataException;
import com.elvilix.core.models.DataParent;
import com.elvilix.core.models.LlHistory;
import com.elvilix.core.ui.UIUtils;
import com.elvilix.generated.ActivityDescriptor;
import com.elvilix.generated.BuildMachine;
import com.elvilix.generated.ContinuousIntegration;
import com.elvilix.generated.HistoryTabs;
import com.elvilix.generated.LicenseInfo;
import com.elvilix.generated.Schedule;
import com.elvilix.generated.TaskList;
import com.elvilix.integration.OMClient;
import com.elvilix.integration.OMFileManager;
import com.elvilix.workflow.core.models.Activity;
import com.elvilix.workflow.core.models.HistoryWrapper;
import com.elvilix.workflow.core.models.TaskListWrapper;
import com.elvilix.workflow.core.threads.TableUpdater;

import java.awt.event.WindowAdapter;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.event.EventListenerList;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.ui.PlatformUI;
import org.exolab.castor.mapping.Mapping;

public class WorkflowDataManager extends WindowAdapter implements IWorkflowConstants, IApplicationConstants
{
	public HashMap<String,String> show = new HashMap<String,String>();
	/**
	 * Activity event listeners; created by getActivityListenerList, so it stays null until the
	 * first register or fire call.
	 */
	protected EventListenerList activityListenerList;
		
	public static final int WINDOWS = 1; 
	public static final int UNIX = 2;
	/**
	 * Platform code shared by all instances; -1 means not yet detected, so getPlatform runs
	 * detection only on its first call.
	 */
	static int platform = -1;
	/**
	 * Assigned by the constructor, so getInstance returns the most recently constructed manager,
	 * or null before any exists.
	 */
	static WorkflowDataManager WORKFLOW_MGR = null;
	
	SessionManager session;
	OMClient omClient;
	OMFileManager omFileManager;
	/**
	 * Adapter category to a Vector of ActivityDescriptors; null means descriptors were never
	 * loaded, which triggers loading on first use.
	 */
	Hashtable adapterToActsHash;
	/**
	 * Activity descriptor name to descriptor, filled alongside adapterToActsHash.
	 */
	Hashtable activityDescriptorHash;
	/**
	 * Maps keys to nodes of the workflow tree: folder nodes under keys such as "private/a/b" or
	 * "public/a/b", and workflow wrappers under their full name. It survives rebuilds unless
	 * forceReload replaces it, so folder nodes are reused across builds.
	 */
	HashMap<String, DataParent> folderToTaskListWrapper = new HashMap<String, DataParent>();
    /**
     * Same role for the deploy tree; its folder keys all start with "public".
     */
    HashMap<String, DataParent> deploy_folderToTaskListWrapper = new HashMap<String, DataParent>();
	/**
	 * Same role for the workflow-services tree; its folder keys all start with "public".
	 */
	HashMap<String, DataParent> wfs_folderToTaskListWrapper = new HashMap<String, DataParent>();
	HashMap adapterToTypeHash; 
	/**
	 * Build machine name to BuildMachine; stays null when the server returns no machines, so later
	 * lookups query the server again.
	 */
	Hashtable hostNameToBuildMachine;
	/**
	 * Names of the remote machines, taken once from hostNameToBuildMachine's keys and then reused.
	 */
	String[] allRemoteMachines;
	String htmlServer;
	String userID;
	/**
	 * Visibility flag concatenated with the workflow name of the loaded history, compared by
	 * getHistoryRoot to decide whether to rebuild.
	 */
	String historyWorkflow;
	/**
	 * Keys are read-security entries from the server plus "User|<name>" and "Machine|<host>"
	 * entries; every value is an empty string, so only the keys carry meaning.
	 */
	Hashtable userSecurityHash;
	TableUpdater tableUpdater;
	
	ResourceManager resourceMgr;  
	Mapping mapping;
	Config config;
	
	ClientLogManager clientLogMgr;
	
	Vector filterSets;
	String homeDir;
	
	protected EventListenerList listenerList; 
	
	/**
	 * Host of the Build Manager server, set together with bmServerPort by
	 * initBuildManagerServerConfig.
	 */
	String bmServerHost;
	int bmServerPort;
	
	/**
	 * Roots and groups of the workflow, deploy, workflow-services and history trees; each root is
	 * null until its model... method has run, which the get...Root and data...Retrieved methods
	 * test.
	 */
	DataParent root = null, publicGrp = null, privateGrp = null, allWorkflowsGrp = null, deploy_root = null, deploy_publicGrp = null, deploy_allWorkflowsGrp = null,
			wfs_root = null, wfs_publicGrp = null, wfs_allWorkflowsGrp = null, historyRoot = null;	
		
	/**
	 * True only after loadBuildManagerApplication has completed every step.
	 */
	private boolean buildManagerLoaded;
	private boolean buildManagerConnectionError = false;
	
	private ActivityMgr actManager;
	
	/**
	 * Constructor. Registers this instance as the shared instance.
	 * @param session
	 */
	public WorkflowDataManager(SessionManager session)
	{
		// Registered first, so getInstance already returns this object while the rest of the
		// constructor runs.
		WORKFLOW_MGR = this;				
				
		setBuildManagerLoaded(false);		
		this.session = session;
		// This is the first getConfig call, so the Config is built here from homeDir, and the log
		// manager is given that config's logHome.
		clientLogMgr = new ClientLogManager(getConfig().logHome);					
	}
	
	//setup build manager server connection
    public void connectToBuildManagerServer() 
    {        
		// Skips the work once loaded; a failed attempt leaves the flag false, so the next tree
		// build tries again.
		if (!isBuildManagerLoaded()) {
			try {
				Activator.log("Attempting to establish a Workflow monitor connection for tracking Workflow execution...");
				loadBuildManagerApplication(SessionManager.getSession().getOmClient());
			} catch (Exception e) {
				// Failures are logged and recorded in the error flag instead of being thrown, so
				// the tree build that called this still completes.
				setBuildManagerConnectionError(true);
				Activator.log("Caught an Exception while initializing the Workflow monitor connection: " + e.getMessage(),
						Status.ERROR, e);
			}
		}
    }
    /**
     * @param epmServer
     * @throws Exception
     */
    private void loadBuildManagerApplication(OMClient epmServer) throws Exception {
        // userID must be set before initUserSecurityHash adds the "User|" entry; the resource
        // manager created below also makes isDebugMode read real settings instead of returning
        // false.
        htmlServer = session.getHtmlServer();
        userID = session.getUserName();
		this.omClient = epmServer;			        
        initUserSecurityHash();
        resourceMgr = new ResourceManager(clientLogMgr);
		initBuildManagerServerConfig();
		initThreads();
		// Reached only when every step above succeeded; any exception leaves the loaded flag
		// false.
		setBuildManagerLoaded(true);
    }
    
    public boolean isBuildManagerLoaded() {
        return buildManagerLoaded;
    }
    /**
     * @param buildManagerLoaded
     */
    private void setBuildManagerLoaded(boolean buildManagerLoaded) {
        this.buildManagerLoaded = buildManagerLoaded;
        // A successful load clears any earlier connection error; passing false leaves the error
        // flag as it was.
        if(buildManagerLoaded) {
            setBuildManagerConnectionError(false);
        }
            
    }
   
	public void initThreads() 
	{                    
	}	
	
	public void killUDPThreads() 
	{
	}
		
	protected void initUserSecurityHash() throws Exception 
	{
		// Without a session nothing is built and userSecurityHash keeps its previous value.
		if (session == null)
			return;
		
		// Recreated on each call so entries from an earlier load do not carry over.
		userSecurityHash = new Hashtable(); 
		try {
			Object[] bjRead = session.getOMServerInterface().getReadSecurity(2);
			// A null result returns early, before the user and machine entries are added.
			if (bjRead==null || bjRead.length<0)
				return;
			for(int i=0; i<bjRead.length; i++)
			{
				userSecurityHash.put((String) bjRead[i],"");
			}
		}catch (Exception e) {
			// Logged and rethrown as a plain Exception, which connectToBuildManagerServer catches
			// and turns into the error flag.
			Activator.log("An error occurred when retrieving the User's Build Job privileges: " + e.getMessage(), Status.ERROR, e);
			throw new Exception("An error occurred when retrieving the User's Build Job privileges: " + e.getMessage());
		}
		//put this user's name
		userSecurityHash.put("User|" + userID,"");
		
		//put this machine's name
		String hostName = null;
		try {
			// The host name is lowercased for the key, so a host reported as "BuildBox" is stored
			// as "Machine|buildbox".
			hostName = InetAddress.getLocalHost().getHostName();
		}catch(UnknownHostException e) {
			Activator.log("An error occurred when retrieving the local Machine's Host Name: " + e.getMessage(), Status.ERROR, e);
			throw new Exception("An error occurred when retrieving the local Machine's Host Name: " + e.getMessage());
		}
			
		if(hostName != null)
			userSecurityHash.put("Machine|" + (hostName.toLowerCase()),"");		
	}   	  
	
	protected void initBuildManagerServerConfig() throws Exception 
	{
		try {
			// Reads the server from the session again; this local shadows the htmlServer field set
			// by the caller.
			String htmlServer = SessionManager.getSession().getHtmlServer();
			// Only the host part of the server URL is kept; the port comes from the separate
			// request below.
			bmServerHost =  new URL(htmlServer).getHost() ;
							
		    //ask the server for the Build Manager Server port
			URL url = new URL(htmlServer + "/InitServer?bmServer");
       		URLConnection conn = url.openConnection();
       		conn.setDoOutput(true);            		
	      	BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
	      	
	      	String response;
	      	
	      	try {
	      		// A response "8090" sets the port to 8090; an empty response leaves bmServerPort
	      		// unchanged (0 if never set), and non-numeric text raises NumberFormatException,
	      		// handled below.
	      		if((response=in.readLine()) != null)
	      			bmServerPort = new Integer(response).intValue(); 
	      	} finally {
	      		// The finally block closes the reader even when parsing fails.
	      		in.close();
	      	}
		} catch (MalformedURLException ex) {
			// Each failure kind is logged and rethrown as a plain Exception that names the cause,
			// for connectToBuildManagerServer to catch.
			Activator.log("Failed to retrieve Build Manager Server configuration paramaters. Caught MalformedURLException: " + ex.getMessage());
			throw new Exception("Failed to retrieve Build Manager Server configuration paramaters. Caught MalformedURLException:" + ex.getMessage());
            			
		} catch (IOException ex) {
			Activator.log("Failed to retrieve Build Manager Server configuration paramaters. Caught IOException: " + ex.getMessage());
			throw new Exception("Failed to retrieve Build Manager Server configuration paramaters. Caught IOException:" + ex.getMessage());
		} catch (NumberFormatException nfe) {
			Activator.log("Failed to retrieve Build Manager Server configuration paramaters. Caught NumberFormatException while converting port String: " + nfe.getMessage());
			throw new Exception("Failed to retrieve Build Manager Server configuration paramaters. Caught NumberFormatException while converting port String:" + nfe.getMessage());
		}
	}	
		
	boolean isDebugMode() 
	{
		// Before a connection there is no resource manager, so debug mode is reported off.
		if (resourceMgr==null)
			return false;
		
		String debug = resourceMgr.getText(Activator.getDefault().getBundle(), "log.debug");
		if (debug ==null || debug.equals(""))
			return false;
		// Matches "true", "on" or "yes" in any letter case: "YES" enables debug, while "1" or
		// "enabled" does not.
		if (debug.compareToIgnoreCase("true") == 0 
				|| debug.compareToIgnoreCase("on") == 0
				|| debug.compareToIgnoreCase("yes")==0)
			return true;
		else
			return false;
	}

	public void buildManagerServerDisconnect() 
	{
	}
	public void buildManagerServerNoConnect()
	{

		// Sets the error flag and notifies listeners with an empty Activity and code -1; the
		// notification is delivered later on the display thread by fireActivityEvent.
		setBuildManagerConnectionError(true);
		Activity activity = new Activity();
		ActivityEvent actEvt = new ActivityEvent(activity, -1);
		WorkflowDataManager.getInstance().fireActivityEvent(actEvt);
	}
		
	public ResourceManager getResourceMgr() 
	{
		return resourceMgr;
	}	
	
	public ClientLogManager getClientLogMgr()
	{
		return clientLogMgr;		
	}
		
	public Config getConfig() 
	{
		if (config==null)
			config = new Config(this.homeDir);
		return config;
	}
		
	public EventListenerList getPanelListenerList() 
	{
		if (listenerList==null)
			listenerList = new EventListenerList();
		return listenerList;
	}
	
	public Mapping getMapping() 
	{
		// Built once from BuildManagerMap.xml through this class's loader. If loadMapping fails,
		// the Mapping object stays assigned and is never reloaded; if the constructor itself
		// fails, null is returned and the next call tries again.
		if (mapping==null)
		{
			try {
				mapping = new Mapping(this.getClass().getClassLoader());
				mapping.loadMapping("BuildManagerMap.xml");
			} catch (Exception e)
			{
				Activator.log("Caught Exception while constructing Mapping: " + e.getMessage(), Status.ERROR, e);				
			}
		}
		return mapping;
	}
	
	public static WorkflowDataManager getInstance()
	{		
		return WORKFLOW_MGR;
	}
	


	public void setTableUpdater(TableUpdater tableUpdater) 
	{
		this.tableUpdater = tableUpdater;
	}
	protected static void setPlatform() {
		// Any os.name containing "windows" in any case maps to WINDOWS (1), and anything else,
		// such as "Linux" or "Mac OS X", maps to UNIX (2).
		if (System.getProperty("os.name").toLowerCase().indexOf("windows")>=0) {
			platform = WINDOWS; 
		} else {
			platform = UNIX;
		}
	}
	public static int getPlatform() {
		if ( platform < 0 ) {
			setPlatform(); 
		}
		return platform; 
	}
	public String getHtmlServer() {
		// Reads the current session on every call instead of using the htmlServer field cached at
		// load time.
		return SessionManager.getSession().getHtmlServer();
	}
	public Hashtable getUserSecurityHash() {
		return userSecurityHash;
	}

	public boolean isBuildManagerConnectionError() {
		return buildManagerConnectionError;
	}

	/**
	 * @param buildManagerConnectionError
	 */
	public void setBuildManagerConnectionError(boolean buildManagerConnectionError) {		
		this.buildManagerConnectionError = buildManagerConnectionError;
	}	
			
	public String getBmServerHost() {
		return bmServerHost;
	}
	public int getBmServerPort() {
		return bmServerPort;
	}
	
	private EventListenerList getActivityListenerList()
	{
		if (activityListenerList == null)
			activityListenerList = new EventListenerList(); 
		return activityListenerList;
	}
	
	public void registerActivityEventListener(IActivityEventListener listener)
	{
		getActivityListenerList().add(IActivityEventListener.class, listener);		
	}

	public void unregisterActivityEventListener(IActivityEventListener listener)
	{
		getActivityListenerList().remove(IActivityEventListener.class, listener);		
	}
	
	public void fireActivityEvent(ActivityEvent evt)
	{
		final ActivityEvent fEvt = evt;
		
		// Listeners run later on the SWT display thread, so the caller returns at once from any
		// thread and listeners may update widgets; the event is captured in a final local for use
		// in the Runnable.
		UIUtils.getDisplay().asyncExec(new Runnable() {
			public void run() {
				// Process each currently registered listener, notifying
				// them that this event has occurred...
				Object[] listeners = getActivityListenerList().getListenerList();
				for (int i = 0; i < listeners.length; i += 2) {
					if (listeners[i] == IActivityEventListener.class) {// don't let
																// anything
																// else slip
																// through...
						((IActivityEventListener) listeners[i + 1]).activityEventOccurred(fEvt);
					}
				}
			}
		});
		
	}
	
    /******************************************************************************************
     * Methods for Workflow Data Modeler
     ******************************************************************************************/    
    
    /**
    * Retrieve all private and public Workflow names and model them as a
    * folder tree under the root, also listing them under allWorkflowsGrp.
    */    
	public void modelWorkflowData(boolean forceReload, IProgressMonitor monitor)  throws DataException
	{				
		// Each model... build reports progress in four steps of 200 units, 800 in total.
		Utils.subTask(monitor, "Preparing for data...");
		
		// Clearing the map forces new folder nodes. Otherwise folder nodes from the previous build
		// are reused and attached again to the new groups.
		if(forceReload)
            folderToTaskListWrapper = new HashMap<String,DataParent>();
		
		// New group nodes are created for each build; references held elsewhere to the old groups
		// keep pointing at the old tree.
		root = new DataParent(null, "root");
		allWorkflowsGrp = new DataParent( root, "all workflows");
		publicGrp = new DataParent( root, "Public Workflows");  
        privateGrp = new DataParent( root, "Private Workflows"); 
        
        try
        {
        	Utils.worked(monitor, 200);
        	
        	Utils.subTask(monitor, "Retrieving data...");
         	String[] myJobs = session.getDataManager().getPrivateJobNames( forceReload);
         	
        	Utils.worked(monitor, 200);
        	
        	Utils.subTask(monitor, "Modeling data...");
         
			TaskListWrapper tlWrapper = null;
			if ( myJobs != null )
			{
				for ( int i = 0; i < myJobs.length; i++ ) 
	            {
	                // For "team/nightly/build", parts is [team, nightly, build]; the loop visits
	                // team and nightly, creating or reusing folders keyed "private/team" and
	                // "private/team/nightly", and the workflow wrapper is keyed by
	                // "team/nightly/build".
	                if ( myJobs[ i ].contains( "/" ) )
	                {
	                    String[] parts = myJobs[ i ].split( "\\/" );
	                    DataParent parent = privateGrp;
	                    DataParent folder = null;
                        String key = "private";
	                    for ( int k = 0; k < parts.length - 1; k++ )
	                    {           
	                        key += "/"+parts[ k ];
	                        folder = folderToTaskListWrapper.get( key );
	                        if ( folder == null )
	                        {
	                            folder = new DataParent( parent, parts[ k ] );
	                            folderToTaskListWrapper.put( key, folder );
	                        }
	                        // A reused folder may hang under a group from an earlier build, so it
	                        // is attached to the current parent when missing; hasChild also
	                        // prevents adding it twice when several workflows share the folder.
	                        if ( !parent.hasChild( folder ) )
	                        {
	                            parent.addChild( folder );
	                        }
	                        parent = folder;
	                    }
	                    
	                    // A workflow name already in the map (no forceReload) gets no new wrapper
	                    // and is not attached to a parent again here.
	                    folder = folderToTaskListWrapper.get( myJobs[ i ] );
	                    if ( folder == null )
	                    {	                                                            	
	                        tlWrapper = new TaskListWrapper( parent, myJobs[ i ], false, getRemoteBuildMachineNames() );
	                        folderToTaskListWrapper.put( myJobs[ i ], tlWrapper );
	                        parent.addChild( tlWrapper );
	                    }
	                    
	                }
	                else
	                {
	                	// Names without "/" are wrapped on every build and not stored in the map,
	                	// so getWorkflowObject does not find them.
	                	tlWrapper = new TaskListWrapper( privateGrp, myJobs[ i ], false, getRemoteBuildMachineNames() );
	                	privateGrp.addChild(tlWrapper);                   
	                }
	                // Each name processed adds whatever tlWrapper currently holds to the flat
	                // all-workflows group.
	                allWorkflowsGrp.addChild( tlWrapper );   
								
	            }        	
			} 
			
			// Public names follow the same steps with folder keys prefixed "public"; their
			// wrappers share the map with private wrappers, both keyed by the bare full name.
			String[] accessPublicJobs = session.getDataManager().getPublicJobNames( forceReload);			
			if ( accessPublicJobs != null )
			{				
				for ( int i = 0; i < accessPublicJobs.length; i++ ) 
	            {
	                if ( accessPublicJobs[ i ].contains( "/" ) )
	                {	                	
	                    String[] parts = accessPublicJobs[ i ].split( "\\/" );	
	                    DataParent folder = null;       
	                    DataParent parent = publicGrp;	                   	                    
	                    String key = "public";
	                    for ( int k = 0; k < parts.length - 1; k++ )	                    
	                    {	                    		                    	
	                        key += "/"+parts[ k ];
	                        folder = folderToTaskListWrapper.get( key );
	                        if ( folder == null )
	                        {
	                            folder = new DataParent( parent, parts[ k ] );
	                            folderToTaskListWrapper.put( key, folder );
	                        }
	                        if ( !parent.hasChild( folder ) )
	                        {
	                            parent.addChild( folder );
	                        }
	                        parent = folder;
	                    }

	                    folder = folderToTaskListWrapper.get( accessPublicJobs[ i ] );
	                    // The parent check means that if a private workflow with the same full
	                    // name was mapped first, its parent differs, so the public one gets its
	                    // own wrapper and replaces the map entry.
	                    if ( folder == null || folder.getParent() != parent )
	                    {              	                    		                    	
	                        tlWrapper = new TaskListWrapper( parent, accessPublicJobs[ i ], true, getRemoteBuildMachineNames() );
	                        folderToTaskListWrapper.put( accessPublicJobs[ i ], tlWrapper );
	                        parent.addChild( tlWrapper );
	                    }
	                }
	                else
	                {
	                	tlWrapper = new TaskListWrapper( publicGrp, accessPublicJobs[ i ], true, getRemoteBuildMachineNames() );
	                	publicGrp.addChild(tlWrapper);                   
	                }
	                allWorkflowsGrp.addChild(tlWrapper);                        
	            }        	
			}    
        }
        catch(DataException e)
        {
        	Activator.log("Caught DataException while modeling Workflow Data: " + e.getMessage(), Status.ERROR, e);
			throw e;
        }

		// The groups are attached to root only after all names are processed. allWorkflowsGrp is
		// never added as a child of root and is reached through getAllWorkflowsRoot.
		root.addChild( publicGrp );
		root.addChild( privateGrp );
		
		Utils.worked(monitor, 200);
		
		Utils.subTask(monitor, "Connecting to Build Manager Server...");
		// Connecting comes last; its failures are recorded in the error flag and do not abort the
		// build.
		connectToBuildManagerServer();
		
		Utils.worked(monitor, 200);        		
	}

	public void modelDeployData(boolean forceReload, IProgressMonitor monitor)  throws DataException
	{	
		// The license expiry string is parsed as MM/dd/yyyy and compared with the current time in
		// milliseconds.
		LicenseInfo li = session.getOMServerInterface().getLicenseInfo(); 
		SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
		try 
		{
			Date expire = dateFormat.parse(li.getUss());	
			Date now = new Date();
			if(expire.getTime() < now.getTime()) 
			{
				MessageBox messageBox = new MessageBox((PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell()), SWT.ICON_ERROR | SWT.OK);
				messageBox.setMessage("Your license has expired for Deploy+.  A new license is " +
						"needed in order to use the Deploy+ functionallity of the Dynamic DevOps Suite.");
				messageBox.open();
				
				// Returning here skips the whole build and the server connection: deploy_root
				// keeps its previous value, which is null on a first load.
				return;
			}
		} 
		catch (ParseException e1) 
		{
			// An expiry string that cannot be parsed is only printed, and loading continues as if
			// the license were valid.
			e1.printStackTrace();			
		}
		
		Utils.subTask(monitor, "Preparing for data...");
		
		if(forceReload)
			deploy_folderToTaskListWrapper = new HashMap<String,DataParent>();
		
		deploy_root = new DataParent(null, "root");
		deploy_allWorkflowsGrp = new DataParent( deploy_root, "all workflows");
		deploy_publicGrp = new DataParent( deploy_root, "Public Deploy Services");  
        
        try
        {
        	Utils.worked(monitor, 200);
        	
        	Utils.subTask(monitor, "Retrieving data...");
		
			String[] accessPublicJobs = session.getDataManager().getDeployServiceNames( forceReload);			
			Utils.worked(monitor, 200);
			
			Utils.subTask(monitor, "Modeling data...");
			TaskListWrapper tlWrapper = null;
			if ( accessPublicJobs != null )
			{				
				for ( int i = 0; i < accessPublicJobs.length; i++ ) 
	            {
	                // For "deploy services/web/app", parts is [deploy services, web, app]. The
	                // "public/deploy services" folder is mapped but neither attached nor descended
	                // into, so "public/deploy services/web" lands directly under deploy_publicGrp.
	                if ( accessPublicJobs[ i ].contains( "/" ) )
	                {	                	
	                    String[] parts = accessPublicJobs[ i ].split( "\\/" );	                    
	                    DataParent folder = null;	                   
	                    DataParent parent = deploy_publicGrp;	                    
	                    String key = "public";
	                    for ( int k = 0; k < parts.length - 1; k++ )	                    
	                    {	                    		                    	
	                        key += "/"+parts[ k ];
	                        folder = deploy_folderToTaskListWrapper.get( key );
	                        if ( folder == null )
	                        {
	                            folder = new DataParent( parent, parts[ k ] );
	                            deploy_folderToTaskListWrapper.put( key, folder );
	                        }
	                        // The "deploy services" segment is skipped, both here and when
	                        // advancing parent, which flattens that leading level out of the
	                        // visible tree.
	                        if ( !parent.hasChild( folder ) && !folder.getName().equals("deploy services"))
	                        {
	                            parent.addChild( folder );
	                        }	   
	                        if(!folder.getName().equals("deploy services"))
	                        	parent = folder;
	                    }
	                    
	                    // Services are keyed by their full name, including the "deploy services/"
	                    // segment.
	                    folder = deploy_folderToTaskListWrapper.get( accessPublicJobs[ i ] );
	                    if ( folder == null )
	                    {		                       	                    		                    	
	                        tlWrapper = new TaskListWrapper( parent, accessPublicJobs[ i ], true, getRemoteBuildMachineNames() );
	                        deploy_folderToTaskListWrapper.put( accessPublicJobs[ i ], tlWrapper );
	                        parent.addChild( tlWrapper );
	                    }	                    
	                }
	                else
	                {
	                	tlWrapper = new TaskListWrapper( deploy_publicGrp, accessPublicJobs[ i ], true, getRemoteBuildMachineNames() );
	                	deploy_publicGrp.addChild(tlWrapper);                   
	                }
	                deploy_allWorkflowsGrp.addChild(tlWrapper);      	                                 
	            }        	
			}			        		
        }
        catch(DataException e)
        {
        	Activator.log("Caught DataException while modeling Workflow Data: " + e.getMessage(), Status.ERROR, e);
			throw e;
        }		

		deploy_root.addChild( deploy_publicGrp );
		
		Utils.worked(monitor, 200);
		
		Utils.subTask(monitor, "Connecting to Build Manager Server...");
		connectToBuildManagerServer();
		
		Utils.worked(monitor, 200);        		
	}
	
	public void modelWorkflowServicesData(boolean forceReload, IProgressMonitor monitor)  throws DataException
	{				
		Utils.subTask(monitor, "Preparing for data...");
		
		if(forceReload)
			wfs_folderToTaskListWrapper = new HashMap<String,DataParent>();
		
		wfs_root = new DataParent(null, "root");
		wfs_allWorkflowsGrp = new DataParent( wfs_root, "all workflows");
		wfs_publicGrp = new DataParent( wfs_root, "Public Workflow Services");  
        
        try
        {
        	Utils.worked(monitor, 200);
        	
        	Utils.subTask(monitor, "Retrieving data...");
		
			String[] accessPublicJobs = session.getDataManager().getWorkflowServiceNames( forceReload);			
			Utils.worked(monitor, 200);
			
			Utils.subTask(monitor, "Modeling data...");
			TaskListWrapper tlWrapper = null;
			if ( accessPublicJobs != null )
			{				
				for ( int i = 0; i < accessPublicJobs.length; i++ ) 
	            {
	                if ( accessPublicJobs[ i ].contains( "/" ) )
	                {	                	
	                    String[] parts = accessPublicJobs[ i ].split( "\\/" );
	                    DataParent folder = null;	                	                    
	                    DataParent parent = wfs_publicGrp;	                    
	                    String key = "public";
	                    for ( int k = 0; k < parts.length - 1; k++ )
	                    {	                    		                    	
	                        key += "/"+parts[ k ];
	                        folder = wfs_folderToTaskListWrapper.get( key );
	                        if ( folder == null )
	                        {
	                            folder = new DataParent( parent, parts[ k ] );
	                            wfs_folderToTaskListWrapper.put( key, folder );
	                        }
	                        // As in the deploy tree, a folder named "workflow services" is mapped
	                        // but not shown, so "workflow services/x/y" puts folder x directly
	                        // under wfs_publicGrp.
	                        if ( !parent.hasChild( folder ) && !folder.getName().equals("workflow services"))
	                        {
	                            parent.addChild( folder );
	                        }	                        
	                        if(!folder.getName().equals("workflow services"))
	                        	parent = folder;	                        
	                    }
	                    
	                    folder = wfs_folderToTaskListWrapper.get( accessPublicJobs[ i ] );
	                    if ( folder == null )
	                    {	
	                    		                    	
	                        tlWrapper = new TaskListWrapper( parent, accessPublicJobs[ i ], true, getRemoteBuildMachineNames() );
	                        wfs_folderToTaskListWrapper.put( accessPublicJobs[ i ], tlWrapper );
	                        parent.addChild( tlWrapper );
	                    }
	                }
	                else
	                {
	                	tlWrapper = new TaskListWrapper( wfs_publicGrp, accessPublicJobs[ i ], true, getRemoteBuildMachineNames() );
	                	wfs_publicGrp.addChild(tlWrapper);                   
	                }
	                wfs_allWorkflowsGrp.addChild(tlWrapper);                        
	            }        	
			}			        		
        }
        catch(DataException e)
        {
        	Activator.log("Caught DataException while modeling Workflow Data: " + e.getMessage(), Status.ERROR, e);
			throw e;
        }		

		// Only the public group is attached; wfs_allWorkflowsGrp stays outside the root's
		// children.
		wfs_root.addChild( wfs_publicGrp );
		
		Utils.worked(monitor, 200);
		
		Utils.subTask(monitor, "Connecting to Build Manager Server...");
		connectToBuildManagerServer();
		
		Utils.worked(monitor, 200);        		
	}

	public void modelHistoryData(boolean forceReload, String WorkflowName, boolean isPublic)  throws DataException
	{
		// An empty name leaves historyRoot and historyWorkflow unchanged.
		if (WorkflowName.length() == 0)
			return;
		
		historyRoot = new DataParent(null, "root"); 
		// For a public workflow "Nightly" the key becomes "trueNightly"; getHistoryRoot rebuilds
		// whenever a request produces a different key.
		historyWorkflow = isPublic + WorkflowName;
		new DataParent(historyRoot, WorkflowName);
		
		try
		{
	       	// One HistoryWrapper per entry, in the order the server returns them; a null result
	       	// leaves only the root.
	       	LlHistory hist[] = session.getDataManager().getHistory(WorkflowName, isPublic);
	       	HistoryWrapper historyWrapper = null;
	       	if(hist != null)
	       	{
		       	for(int i = 0; i < hist.length; i++)
		       	{
		       		historyWrapper = new HistoryWrapper(WorkflowName, historyRoot, hist[i]);
		       		historyRoot.addChild(historyWrapper);
		       	}
	       	}
		}
		catch(DataException e)
        {
        	Activator.log("Caught DataException while modeling Workflow Data: " + e.getMessage(), Status.ERROR, e);
			throw e;
        }
	}	
	
	public TaskList getTaskList(boolean forceReload, String taskListName, boolean isPublic) 
	{
		TaskList tl = null;
        try {
        	tl = session.getDataManager().getTaskList( forceReload, taskListName, isPublic);

        	// Public lists are marked with "y". If the data manager returns null, this call
        	// throws, the catch below logs it, and null is returned.
        	if ( isPublic ) 
        	{
        		tl.setPublicBuild( "y" );
        	}
        } catch(Exception e) {
			// Any failure is logged and null is returned, so callers must handle a null TaskList.
			Activator.log("Unable to get specified Workflow: " + taskListName + " : " + e.getMessage(), Status.ERROR, e);
		}
		return tl;
	}
	

	public ContinuousIntegration getContinuousIntegration(boolean forceReload, String WorkflowName, boolean isPublic) 
	{
		ContinuousIntegration ci = null;
        try {
        	ci = session.getDataManager().getContinuousIntegration( forceReload, WorkflowName, isPublic);

        	
        } catch(Exception e) {
			// As with getTaskList, every failure becomes a logged error and a null result.
			Activator.log("Unable to get specified Workflow: " + WorkflowName + " : " + e.getMessage(), Status.ERROR, e);
		}
		return ci;
	}
	
	
	public TaskListWrapper wrapTaskList( TaskList taskList ) throws DataException
	{
		TaskListWrapper tlWrapper = null;
		
		// Routing is by name substring. "deploy services/" goes to the deploy tree, "workflow
		// services/" to the services tree, and anything else to the public or private group. A
		// non-public service list gets no wrapper and the method returns null. The matching tree
		// must already be built, since its group fields are null before that.
		if(taskList.getName().contains("deploy services/"))
		{
			if( taskList.isPublic() )
			{
				deploy_publicGrp.addChild(tlWrapper = new TaskListWrapper( deploy_publicGrp, taskList, getRemoteBuildMachineNames() ));
			}
			deploy_allWorkflowsGrp.addChild( tlWrapper ); 
		}
		else if(taskList.getName().contains("workflow services/"))
		{
			if( taskList.isPublic() )
			{
				wfs_publicGrp.addChild(tlWrapper = new TaskListWrapper( wfs_publicGrp, taskList, getRemoteBuildMachineNames() ));
			}
			wfs_allWorkflowsGrp.addChild( tlWrapper ); 
		}
		else
		{
			if( taskList.isPublic() )
			{
				publicGrp.addChild(tlWrapper = new TaskListWrapper( publicGrp, taskList, getRemoteBuildMachineNames() ));
			}
			else
			{
				privateGrp.addChild(tlWrapper = new TaskListWrapper( privateGrp, taskList, getRemoteBuildMachineNames() ));			
			}
			allWorkflowsGrp.addChild( tlWrapper ); 
		}
				
		return tlWrapper;
	}
	    
    /**
     * @param forceLoad
     * @return DataParent
     */
    public DataParent getWorkflowPublicRoot(boolean forceLoad, IProgressMonitor monitor)  throws DataException
	{
    	// The tree is built on the first call or when forceLoad is set. On DataException root is
    	// reset to null so the next call rebuilds, and the exception is rethrown; every get...Root
    	// accessor follows this pattern.
    	try
    	{
    		//Not modeled yet or forced reload
	        if (root==null || forceLoad) {
	        	modelWorkflowData(forceLoad, monitor );
	        } 
	    }catch (DataException de) 
        {
        	root = null;
        	throw de;
        }    	
        // Returns the public group, not the root; it is null if this request was the one that
        // failed.
        return publicGrp;        
	}
    
    
    /**
     * @param forceLoad
     * @return DataParent
     */
    public DataParent getWorkflowPrivateRoot(boolean forceLoad, IProgressMonitor monitor)  throws DataException
	{
    	try
    	{
    		//Not modeled yet or forced reload
	        if (root==null || forceLoad) {
	        	modelWorkflowData(forceLoad, monitor );
	        } 
	    }catch (DataException de) 
        {
        	root = null;
        	throw de;
        }    	
        // Same shared build as getWorkflowPublicRoot, returning the private group.
        return privateGrp;        
	}
    
    /**
    * @param forceLoad
     * @return DataParent
     */
    public DataParent getWorkflowServicesRoot(boolean forceLoad, IProgressMonitor monitor)  throws DataException
	{
    	try
    	{
    		//Not modeled yet or forced reload
	        if (wfs_root==null || forceLoad) {
	        	modelWorkflowServicesData(forceLoad, monitor );
	        } 
	    }catch (DataException de) 
        {
        	wfs_root = null;
        	throw de;
        }    	
        // Unlike the workflow accessors, this returns the whole services root rather than its
        // public group.
        return wfs_root;        
	}
    
    /**
     * @param forceLoad
      * @return DataParent
      */
     public DataParent getDeployRoot(boolean forceLoad, IProgressMonitor monitor)  throws DataException
 	{
     	try
     	{
     		//Not modeled yet or forced reload
 	        if (deploy_root==null || forceLoad) {
 	        	// When the license has expired, modelDeployData returns without building, so this
 	        	// can return null.
 	        	modelDeployData(forceLoad, monitor );
 	        } 
 	    }catch (DataException de) 
         {
         	deploy_root = null;
         	throw de;
         }    	
         return deploy_root;        
 	}
     
	 /**
	 * @param forceLoad
     * @return DataParent
     */
    public DataParent getWorkflowRoot(boolean forceLoad, IProgressMonitor monitor)  throws DataException
	{
    	try
    	{
    		//Not modeled yet or forced reload
	        if (root==null || forceLoad) {
	        	modelWorkflowData(forceLoad, monitor );
	        } 
	    }catch (DataException de) 
        {
        	root = null;
        	throw de;
        }    	
        // Returns the root, whose children are only the public and private groups.
        return root;        
	}
	 	
 	 /**
	 * @param forceLoad
     * @return DataParent
     */
    public DataParent getAllWorkflowsRoot(boolean forceLoad, IProgressMonitor monitor)  throws DataException
	{
    	try
    	{
    		//Not modeled yet or forced reload
	        if (root==null || forceLoad) {
	        	modelWorkflowData(forceLoad, monitor );
	        } 
	    }catch (DataException de) 
        {
        	root = null;
        	throw de;
        }    	
        // The flat list of every workflow wrapper, which is not reachable from root.
        return allWorkflowsGrp;        
	}
 	 	 
 	public DataParent getHistoryRoot(boolean forceLoad, String WorkflowName, boolean isPublic) throws DataException
    {
    	try
    	{
    		//Not modeled yet or forced reload
	        if (historyRoot==null || forceLoad || !(isPublic + WorkflowName).equals(historyWorkflow)) 
	        {
	        	modelHistoryData( forceLoad, WorkflowName,isPublic);
	        } 
	    }catch (DataException de) 
        {
        	historyRoot = null;
        	throw de;
        }    	
        return historyRoot;
    }

    public HistoryTabs getHistoryTabs( String Workflow, boolean isPublic, String DateTime) throws DataException
    {
    	try
    	{
    		// A pass-through to the data manager; the catch only rethrows.
    		return session.getDataManager().getHistoryTabs(Workflow, isPublic, DateTime);
    	}catch (DataException de) 
        {
        	throw de;
        }    
    	
    }

	public boolean dataRetrieved(  ) {
		// True once a workflow build has succeeded; a failed build through a get...Root accessor
		// resets root, so this turns false.
		return root != null;	
	}
	
	public boolean dataDeployRetrieved(  ) {
		return deploy_root != null;	
	}
	
	public boolean dataWorkflowServicesRetrieved(  ) {
		return wfs_root != null;	
	}
		

	        
    /**
     * @param tlWrapper
     * @return
     */
    public Schedule getSchedule(TaskListWrapper tlWrapper )
   throws DataException   {
        // The schedule is looked up from the wrapper's underlying task list.
        return session.getDataManager().getSchedule(tlWrapper.getTaskList());
    }

    /**
     * @param tlWrapper
     * @throws DataException
     */
    public void deleteSchedule(TaskListWrapper tlWrapper) 
   throws DataException {
    	TaskList tl = tlWrapper.getTaskList();
        // The schedule is identified by the list's visibility, owner and name.
        session.getDataManager().deleteSchedule(tl.isPublic(), tl.getOwner(), tl.getName() );
     }

    /**
	 * @param reload
	 * @throws DataException
	 */
	private void getActivityDescriptors(boolean reload) throws DataException {
		
			// don't reload unless forced or unloaded.
			if (!reload && adapterToActsHash!=null)
				return;
			
			// The early return above keeps the cached maps unless reload is set or nothing was
			// loaded yet.
			ActivityDescriptor[] activityDescriptors = session.getDataManager().getActivityDescriptors(reload);
			// Both maps are replaced even when the server returns no descriptors, so an empty
			// result still counts as loaded.
			adapterToActsHash = new Hashtable();
			activityDescriptorHash = new Hashtable();
			if ( activityDescriptors!=null && activityDescriptors.length>0 ) {
				Vector acts ;
				for(int i=0; i<activityDescriptors.length; i++) {
					// an adapter can belong to multiple categories, 
					// store the activity/adapter mapping for each adapter category
					System.out.println(activityDescriptors[i].getAdapter()+"="+activityDescriptors[i].getName());
					// A descriptor with adapter "Build | Deploy" is listed under both "Build" and
					// "Deploy" after trimming; a null adapter puts it under "Elvilix". The
					// contains check keeps it from being listed twice for input like
					// "Build|Build".
					String cats = activityDescriptors[i].getAdapter();
					if (cats==null) {
						cats = "Elvilix";
					}
					StringTokenizer st = new StringTokenizer(cats, "|");
					while (st.hasMoreTokens()) {
						String tok = st.nextToken().trim();
						if (adapterToActsHash.containsKey(tok)) {
							acts = (Vector)adapterToActsHash.get(tok);
							if (!acts.contains(activityDescriptors[i])) {
								acts.addElement(activityDescriptors[i]);
							}
						} else {
							acts = new Vector();
							acts.addElement(activityDescriptors[i]);
							adapterToActsHash.put(tok, acts);
						}
					}					
					// Indexed by name; a later descriptor with the same name replaces the earlier
					// one.
					activityDescriptorHash.put(activityDescriptors[i].getName(), activityDescriptors[i] );
				}
			}		
	}

	/**
	 * @param reload
	 * @return
	 * @throws DataException
	 */
	public synchronized String[] getAdapters(boolean reload ) throws DataException {
		// The synchronized method keeps callers of getAdapters from loading descriptors at the
		// same time; the keys come back in hash order.
		getActivityDescriptors(reload);
		String[] adapters = new String[adapterToActsHash.size()];
		adapters = (String[])adapterToActsHash.keySet().toArray(adapters);
		return adapters;			
	}
	
	/**
	 * @return
	 * @throws DataException
	 * Get a map of adapter categories to a DataParent holding the corresponding ActivityDescriptors.
	 * Workflow/Deploy Service descriptors are only included if the service exists.
	 */
	public HashMap getAdapterHashMap() throws DataException 
	{
		// A new map is built on each call, replacing the previous adapterToTypeHash.
		adapterToTypeHash = new HashMap();
		
		String[] adapters = getAdapters(false);
		DataParent dp;
		Vector actDescV;
		
		// Collects the existing workflow-service and deploy-service names, without forcing a
		// reload, to filter service categories below.
		ArrayList wfslist = new ArrayList();
		String[] tmp=null;
		tmp = session.getDataManager().getWorkflowServiceNames( false);
		if(tmp != null)
			wfslist.addAll(Arrays.asList(tmp));
		tmp = session.getDataManager().getDeployServiceNames(false);
		if(tmp != null)
		wfslist.addAll(Arrays.asList(tmp));

		for(int i = 0; i < adapters.length; i++)
		{
			actDescV = new Vector();
			Vector workActDesc = new Vector();
			// Cannot throw the missing-plug-in exception here, because each adapter name comes
			// from the same hash.
			workActDesc = getActivityDescriptors(adapters[i], false);
			if(workActDesc != null)
			{
				for(int x = 0; x < workActDesc.size(); x++)
				{										
					// Ordinary categories keep every descriptor. In a "Workflow Service" or
					// "Deploy Service" category, a descriptor named "Nightly" is kept only if
					// "workflow services/Nightly" or "deploy services/Nightly" is among the listed
					// service names.
					if(!adapters[i].contains("Workflow Service") && !adapters[i].contains("Deploy Service"))
					{			
						actDescV.add(workActDesc.get(x));
					}
					else
					{	
						String match = "workflow services/"+((ActivityDescriptor)workActDesc.get(x)).getName();
						String match2 = "deploy services/"+((ActivityDescriptor)workActDesc.get(x)).getName();
						if(wfslist.contains(match) || wfslist.contains(match2))
							actDescV.add(workActDesc.get(x));				
					}
				}
			}
			// Categories left with no descriptors are omitted from the map.
			if(actDescV != null && actDescV.size() > 0)
			{
				// The descriptors become children of an unnamed, parentless DataParent that
				// represents the category.
				dp = new DataParent(null, "");	
	            dp.addChildren(actDescV.toArray( new Object[actDescV.size()]));				
				adapterToTypeHash.put(adapters[i], dp);
			}				
		}
		return adapterToTypeHash;
	}
	
	/**
	 * @param adapter
	 * @param reload
	 * @return
	 * @throws DataException
	 */
	public Vector getActivityDescriptors(String adapter, boolean reload) throws DataException
	{
		// The reload flag only takes effect when nothing is loaded yet; otherwise the cached map
		// is used.
		if (adapterToActsHash==null){		
			getActivityDescriptors(reload);
		}
		// An unknown category raises DataException instead of returning null.
		if (!adapterToActsHash.containsKey(adapter)){
			throw new DataException("The Activity Plug-in, " + adapter + 
										", does not exist. The Plug-in will be reset to the default, "+
										"Elvilix"+", Plug-in."); 				
			
		}
		return (Vector) adapterToActsHash.get(adapter);						
	}
	
	private void getRemoteBuildMachines() throws DataException
	{
		// Always forces a fresh list from the server.
		BuildMachine[] machines = session.getDataManager().getRemoteBuildMachines(true);
		// With no machines returned, the hash stays null, so every later lookup asks the server
		// again.
		if(machines !=null && machines.length > 0){
			
			hostNameToBuildMachine = new Hashtable();
			for(int i = 0; i < machines.length; i++){
				hostNameToBuildMachine.put(machines[i].getName(), machines[i]);									
			}							
		}
	}

	/**
	 * @param hostName
	 * @return
	 */
	public BuildMachine getBuildMachine(String hostName) throws DataException {
		if(hostName == null)
			return null;
		
		// "My Computer" stands for the local machine and bypasses the remote machine table.
		if(hostName.equals("My Computer")){
			return session.getDataManager().getLocalBuildMachine();
		}else{
			if (hostNameToBuildMachine==null)
				getRemoteBuildMachines();
			// Still null when the server has no remote machines, in which case no machine is
			// found.
			if (hostNameToBuildMachine==null)
				return null;
			return (BuildMachine) hostNameToBuildMachine.get(hostName);
		}
	}	
	
	public String[] getMyWorkflows(boolean refresh) throws DataException 
	{
		return session.getDataManager().getMyWorkflows(refresh);
	}
	    	
    public void setMyWorkflows(String[] show) throws DataException 
    {
    	session.getDataManager().setMyWorkflows(show);
    }
    
	public String[] getRemoteBuildMachineNames() throws DataException 
	{
		if (hostNameToBuildMachine==null)
			getRemoteBuildMachines();
		// Built once from the table's keys; it stays null while there are no remote machines, and
		// the TaskListWrapper constructors then receive null.
		if (allRemoteMachines==null && hostNameToBuildMachine!=null){
			allRemoteMachines = new String[hostNameToBuildMachine.keySet().size()];
			hostNameToBuildMachine.keySet().toArray(allRemoteMachines);
		}			
		return allRemoteMachines;
	}

	public BuildMachine getLocalBuildMachine() {
		return session.getDataManager().getLocalBuildMachine();	
	}
	
	/**
	 * @param tlWrapper
	 * @throws DataException
	 */
	public void deleteTaskListWrapper(TaskListWrapper tlWrapper) 
	   throws DataException
	{
		
		// A wrapper that was never saved has no server task list to delete, but its schedule and
		// continuous-integration record are still deleted below.
		if(! tlWrapper.isNewObject() ){
	   		session.getDataManager().deleteTaskList( tlWrapper.getTaskList());
		}

		boolean PublicBuild = false;
		// "y" in any letter case marks the list as public for the schedule deletion.
		if(tlWrapper.getPublicBuild(false).equalsIgnoreCase("y"))
			PublicBuild = true;
		session.getDataManager().deleteSchedule(PublicBuild, tlWrapper.getOwner(false), tlWrapper.getScheduleName(false));
	   	 
		// The continuous-integration record to delete is identified by machine, visibility, owner
		// and workflow name taken from the wrapper.
		ContinuousIntegration CI = new ContinuousIntegration();
		CI.Machine = tlWrapper.getCIWrapper().getMachine(false);
		CI.PublicBuild = tlWrapper.getPublicBuild(false);
		CI.Owner = tlWrapper.getOwner(false);
		CI.WorkflowName = tlWrapper.getName(false);
		try
		{
			session.getOMServerInterface().delete(CI);
		}
		catch(Exception e)
		{
			// A failure here is rethrown as DataException before the tree is touched, so the
			// wrapper stays in its groups.
			throw new DataException(e.getMessage());	
		}
		
		// The group is chosen by visibility and by the service words in the name; the wrapper is
		// then also removed from its actual parent, which covers folder nodes.
		if(tlWrapper.isPublicBuild(false))
		{
			if(tlWrapper.getName().contains("workflow services"))
				wfs_publicGrp.removeChild( tlWrapper );	
			else if(tlWrapper.getName().contains("deploy services"))
				deploy_publicGrp.removeChild( tlWrapper );	
			else
				publicGrp.removeChild( tlWrapper );	
		}
		else
			privateGrp.removeChild( tlWrapper );		
		((DataParent) tlWrapper.getParent()).removeChild( tlWrapper );
	}
	
	public void resetTaskListWrapperParent(TaskListWrapper tlWrapper) throws DataException
	{
		// Moves the wrapper to match its current visibility. Service lists are only added to or
		// removed from their single public group, while ordinary lists switch between the public
		// and private groups.
		if(tlWrapper.getTaskList().isPublic())
		{
			if(tlWrapper.getName().contains("workflow services"))
				wfs_publicGrp.addChild( tlWrapper );	 			
			else if(tlWrapper.getName().contains("deploy services"))
				deploy_publicGrp.addChild( tlWrapper );	
			else
			{
				privateGrp.removeChild( tlWrapper );
				publicGrp.addChild( tlWrapper );	  
			}
		}
		else
		{
			if(tlWrapper.getName().contains("workflow services"))
				wfs_publicGrp.removeChild( tlWrapper );	
			else if(tlWrapper.getName().contains("deploy services"))
				deploy_publicGrp.removeChild( tlWrapper );	
			else
			{
				publicGrp.removeChild( tlWrapper );	
				privateGrp.addChild( tlWrapper );	  
			}
		}
	}
	
	public ActivityMgr getActivityMgr(){
		// Created and started on first request; later calls return the same running instance.
		if(actManager == null)
		{
			actManager = new ActivityMgr();
			actManager.start();
		}
		return actManager;
	}
	
	public Object getDeployObject(String name)
	{
		// Keys are either a full service name or a folder key such as "public/deploy
		// services/web".
		return deploy_folderToTaskListWrapper.get( name );
	}
	
	public Object getWorkflowObject(String name)
	{
		// Keys are a full workflow name containing "/" or a folder key such as "private/team";
		// names without "/" are not stored.
		return folderToTaskListWrapper.get( name );
	}
	
	public Object getWorkflowServiceObject(String name)
	{
		return wfs_folderToTaskListWrapper.get( name );
	}
}
