/*
 * Polls a server report of pipe-delimited message lines every ten seconds and turns each new line
 * into workflow activity changes, which it announces through WorkflowDataManager activity events.
 * The run loop fetches the report and drops blank or already-seen lines. It splits each remaining
 * line into fields and hands them to processUDPArray. processUDPArray reads bit flags in the first
 * field to either create an Activity or change the status of one already held in activityHash.
 * Activities that leave the Running and Pending states are timestamped in completedActivityHash
 * and later dropped from both tables once they are old enough.
 */
package com.elvilix.workflow.core.threads;

import com.elvilix.core.ClientLogManager;
import com.elvilix.core.events.ActivityEvent;
import com.elvilix.integration.BuildMessageConstants;
import com.elvilix.integration.OMClient;
import com.elvilix.workflow.core.IWorkflowConstants;
import com.elvilix.workflow.core.WorkflowDataManager;
import com.elvilix.workflow.core.models.Activity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class is a thread which polls the server's UDP message report and adds
 * the activities/updates the activities through workflow activity events.
 * 
 */
public class TableUpdater extends Thread implements BuildMessageConstants, IWorkflowConstants
{
   private ClientLogManager clm;
   /**
    * Sequence number given to each newly created activity in creation order, starting at 0 and
    * never reset.
    */
   private int order = 0;
   private String message;
   
   /**
    * Volatile so that a killThread call from another thread is seen by the run loop, which stops
    * only after its current poll and sleep.
    */
   private volatile boolean die;
   /**
    * Cleared while processStoredUDPArrays replays stored messages and set again when it finishes;
    * only exposed through the getter and setter.
    */
   private boolean updateTableModel;
   
   /**
    * Created lazily by storeUDPArray and replaced with an empty Vector after each replay.
    */
   private Vector storedUDPArrays;
   
   private OMClient omClient;

   /**
    * Maps an activity id (field 12 of a message) to its Activity; status messages for ids not in
    * this table are ignored.
    */
   private Hashtable activityHash;
   /**
    * Maps the id of each activity that reached a status other than Running or Pending to the
    * field-1 time of that message, in seconds.
    */
   private Hashtable<String, String> completedActivityHash;
   /**
    * Every distinct nonblank line seen so far; it is never cleared, so each line is processed at
    * most once while this thread lives.
    */
   private ArrayList udpList = new ArrayList();;

/**
 * TableUpdater constructor comment.
 * @param clm the log manager used for debug output.
 * @param message the message text.
 * @param omClient client which provides the HTML server address.
 */
public TableUpdater(ClientLogManager clm, String message, OMClient omClient)
{
   die = false;
   updateTableModel = true;
   this.clm = clm;
   this.message = message;
   activityHash = new Hashtable();
   completedActivityHash = new Hashtable<String, String>();
   this.order = 0;
   this.omClient = omClient;
}

/**
 * Polls the UDP message report on the HTML server and
 * processes the new messages.
 */
public void run() 
{
	String maxtime = "";
	String line = "";
	String[] elements = null;
	URL url;
	BufferedReader in = null;
	while(!die) 
	{
		try {
			String htmlServer = omClient.getHTMLServer();
			url = new URL(htmlServer + "/reports/udpList.jsp");
			in = new BufferedReader(new InputStreamReader(url.openStream()));
			while((line = in.readLine()) != null)
			{
				line = line.trim();
				if(line.length() > 0 && !udpList.contains(line)) 
				{
					udpList.add(line);
					// Makes an empty field explicit so later code can test for NULL, e.g.
					// "1|100||x" becomes "1|100|NULL|x" and splits into [1, 100, NULL, x].
					line = line.replaceAll("\\|\\|", "\\|NULL\\|");
					elements = line.split("\\|");
					
					// Fields are compared as strings, so a line is processed only if its time
					// sorts at or after the newest one processed so far, which then becomes the
					// new limit; a first field of 2048 bypasses the time check.
					if((elements.length > 0 && (elements[1].compareTo(maxtime) >= 0)) || elements[0].equals("2048"))
					{
						maxtime = elements[1];
						processUDPArray(elements);
					}
				}
			}
			in.close();
			// Waits ten seconds between polls, and the catch block waits the same after a failed
			// poll.
			sleep(10000);
		} catch (Exception e) {
			// Any exception, including a bad number in a message, abandons the rest of the current
			// report; the failing line is already in udpList, so it is not retried.
			clm.printDebug(this.getClass().getName(), "run", "Error occurred while reading the UDP message report: " + e.getMessage());
			try {
				if(in != null)
					in.close();
				sleep(10000);
			} catch (Exception e1) {}
		}
		
		// fire activity update so it shows
		ActivityEvent actEvt = new ActivityEvent(new Activity(), 1);
		// Fired after every poll, whether or not it succeeded, using an empty Activity and code 1.
		WorkflowDataManager.getInstance().fireActivityEvent(actEvt);
	}
	
	// finish it off
	if(maxtime.length() == 0 && elements != null)
	{
		maxtime = elements[1];
	}
}

private void processUDPArray(String[] udp)
{
    String methodName = "processUDPArray";
    
    int type;
    Activity activity = null;
    boolean addedNewActivity = false;
    
    String rc;
    String dep;
    String time;
    
	if(udp.length < 0 || udp[0] == null || udp[0].equals("NULL"))
    {
		clm.printDebug(this.getClass().getName(), methodName, "Error occurred while parsing UDP message: Missing TYPE value.");
        return;
    }
    
	// check if the length is at least as long as how much of the UDP we are using
	if (12 >= udp.length || udp[12] == null || udp[12].equals("NULL"))
	{
		clm.printDebug(this.getClass().getName(), methodName, "Error occurred while parsing UDP message: Missing ID value.");
		return;
	}
	
	// After the check above there are at least 13 fields, so indices 0 to 12 are safe; a
	// non-numeric type throws NumberFormatException, which is caught in run.
	type = new Integer(udp[0]).intValue();
	
    String id = udp[12];
    // Bits are tested in this order and only the first match is acted on; e.g. type 0x0C has both
    // 4 and 8 set but is handled as Running.
    if((type & 1) == 1 || (type & 0x80) == 0x80)
    {
        // check to make sure that the activity does not already exist
        if(containsActivity(id))
        {
            // update the dependency
        	if(19 < udp.length && udp[19].startsWith("DEP:"))
            activity = addDependency(id, udp[19]);
        }
        else
        {
        // Reached only for an unknown id; a repeat creation message for a known id only adds a
        // DEP: dependency and fires nothing otherwise.
        activity = new Activity();
            activity.setOrder(this.order);
            this.order++;
        activity.setResult("");
        
        // Bit 0x80 creates the activity already Completed; without it a new activity starts
        // Pending.
        if((type & 0x80) == 0x80)
        {
            activity.setStatus("Completed","");
        }
        else
        {
            activity.setStatus("Pending", "");
        }
        
        	if(udp[12] != null && !udp[12].equals("NULL"))
            	activity.setId(udp[12]);	
        
        	// Indices 2 to 11 need no length check because at least 13 fields exist; each NULL
        	// token becomes an empty string.
        	if(udp[9] != null)
        	{
        		String activityName = udp[9];
	        	if(activityName.equals("NULL"))
	        		activityName = "";
	        	activity.setActivity(activityName);	
        	}
	        
        	if(udp[2] != null)
        	{
        		String jobName = udp[2];
	        	if(jobName.equals("NULL"))
	        		jobName = "";
	        	activity.setJob(jobName);	
        	}
	        
        	if(udp[8] != null)
        	{
        		String label = udp[8];
	        	if(label.equals("NULL"))
	        		label = "";
	        	activity.setLabel(label);	
        	}
	        
        	if(udp[3] != null)
        	{
        		String machine = udp[3];
	        	if(machine.equals("NULL"))
	        		machine = "";
	        	activity.setMachine(machine);	
        	}
	        
        	if(udp[10] != null)
        	{
        		String step = udp[10];
	        	if(step.equals("NULL"))
	        		step = "";
	        	activity.setStep(step);	
        	}
	        
        	if(udp[5] != null)
        	{
        		String user = udp[5];
	        	if(user.equals("NULL"))
	        		user = "";
	        	activity.setUser(user);	
        	}
	        
        	if(udp[6] != null)
        	{
        		String date = udp[6];
	        	if(date.equals("NULL"))
	        		date = "";
	        	activity.setDate(date);
        	}
	        
        	if(udp[11] != null)
        	{
        		String target = udp[11];
	        	if(target.equals("NULL"))
	        		target = "";
	        	activity.setTarget(target);
        	}
        	
        	if(udp[7] != null)
        	{
        		String machineLbl = udp[7];
	        	if(machineLbl.equals("NULL"))
	        		machineLbl = "";
	        	activity.setMachineLabel(machineLbl);
        	}
        	
        	if(udp[4] != null)
        	{
	        	// Only the text true, in any case, makes the activity public; NULL or any other
	        	// value makes it private.
	        	if(udp[4].compareToIgnoreCase("true") == 0)
	        		activity.setPublic(true);
	        	else
	        		activity.setPublic(false);
        	}
        	
        	// Fields 13, 14 and 19 are optional, so their indices are checked against the length
        	// first.
        	if(13 < udp.length && udp[13] != null)
        	{
        		String kbServer = udp[13];
	        	if(kbServer.equals("NULL"))
	        		kbServer = "";
	        	activity.setKbServer(kbServer);
        	}
        	
        	if(14 < udp.length && udp[14] != null)
        	{
        		String buildNumber = udp[14];
	        	if(buildNumber.equals("NULL"))
	        		buildNumber = "";
	        	activity.setBuildNumber(buildNumber);
        	}
	        
        	if(19 < udp.length && udp[19].startsWith("DEP:"))
            	activity.addActivityDependency(udp[19]);
        
            addedNewActivity = true;
        }	
    }
    else if((type & 4) == 4)
    {
        // update status to running
        // make sure the activity exists
        if(!containsActivity(id))
            return;
            
		// get time
       	time = "";
        if(udp[1] != null)
        {
        	time = udp[1];
	        if(time.equals("NULL"))
	        	time = "";
        }
                
        // updateStatus also records this time as the start time for Running.
        activity = updateStatus(id, "Running", "", time);
    }
    else if((type & 0x400) == 0x400)
    {
        // update status to pending
        // make sure the activity exists
        if(!containsActivity(id))
            return;
            
		// get time
        time = "";
        if(udp[1] != null)
        {
        	time = udp[1];
	        if(time.equals("NULL"))
	        	time = "";
        }
                
        activity = updateStatus(id, "Pending", "", time);
    }
    else if((type & 0x100) == 0x100)
    {
        // update status to paused
        // make sure the activity exists
        if(!containsActivity(id))
            return;
            
		// get time
       	time = "";
        if(udp[1] != null)
        {
        	time = udp[1];
	        if(time.equals("NULL"))
	        	time = "";
        }
                
        activity = updateStatus(id, "Paused", "", time);
    }
    else if((type & 0x200) == 0x200)
    {
        // update status to canceled
        // make sure the activity exists
        if(!containsActivity(id))
            return;
            
		// get time
        time = "";
        if(udp[1] != null)
        {
        	time = udp[1];
	        if(time.equals("NULL"))
	        	time = "";
        }
                
        activity = updateStatus(id, "Canceled", "", time);
    }
    else if((type & 0x800) == 0x800)
    {
        // update status to terminated
        // make sure the activity exists
        if(!containsActivity(id))
            return;
            
		// get time
        time = "";
        if(udp[1] != null)
        {
        	time = udp[1];
	        if(time.equals("NULL"))
	        	time = "";
        }
                
        activity = updateStatus(id, "Terminated", "", time);
    }
    else if((type & 2) == 2)
    {
        // messages with this type bit are ignored
    }
    else if((type & 0x10) == 0x10)
    {
        // update status to not run
        // make sure the activity exists
        if(!containsActivity(id))
            return;
            
        if(19 < udp.length)
        	dep = udp[19];
        else
        	dep = "";
        
        // get time
        time = "";
        if(udp[1] != null)
        {
        	time = udp[1];
	        if(time.equals("NULL"))
	        	time = "";
        }
        
        // The raw field 19 is appended with no separator, e.g. DEP:7 gives "Dep In ErrorDEP:7".
        activity = updateStatus(id, "Not Run", "Dep In Error" + dep, time);
    }
    else if((type & 0x20) == 0x20)
    {
        // update status to not run
        // make sure the activity exists
        if(!containsActivity(id))
            return;
            
        // get time
        time = "";
        if(udp[1] != null)
        {
        	time = udp[1];
	        if(time.equals("NULL"))
	        	time = "";
        }
        
        activity = updateStatus(id, "Not Run", "", time);
    }
    else if((type & 8) == 8)
    {
        // update status to completed
        // make sure the activity exists
        if(!containsActivity(id))
            return;
            
        if(19 < udp.length)
        {
	        // Field 19 ending in 0 counts as success, e.g. "10" gives Successful and "1" gives
	        // Failed; a message with 19 fields or fewer leaves the result empty.
	        if(udp[19].endsWith("0"))
	            rc = "Successful";
	        else
	            rc = "Failed";
        }
        else
        	rc = "";
        
        // get time
        time = "";
        if(udp[1] != null)
        {
        	time = udp[1];
	        if(time.equals("NULL"))
	        	time = "";
        }
                
        activity = updateStatus(id, "Completed", rc, time);
    }
    
    // Code 0 is fired for a newly added activity and code 2 for a change to an existing one;
    // nothing is fired when no activity was found or created.
    if(addedNewActivity && activity != null)
    {
        // successfully adding a new activity
        addActivity(activity);
        
		// fire activity update so it shows
		ActivityEvent actEvt = new ActivityEvent(activity, 0);
		WorkflowDataManager.getInstance().fireActivityEvent(actEvt);    
    }
    else if(activity != null)
    {
		// fire activity update so it shows
		ActivityEvent actEvt = new ActivityEvent(activity, 2);
		WorkflowDataManager.getInstance().fireActivityEvent(actEvt);
    }
    else
        return;
}

private void addActivity(Activity activity)
{
    activityHash.put(activity.getId(), activity);
}

public Activity addDependency(String id, String dep)
{
    if(!activityHash.containsKey(id))
        return null;
        
    // Returns the stored Activity itself, so the added dependency is visible to anyone holding it.
    Activity activity = (Activity)activityHash.get(id);
    activity.addActivityDependency(dep);
    return activity;
}


private Activity updateStatus(String id, String status, String rc, String time)
{
    // Returns null for an unknown id, although processUDPArray checks containsActivity before
    // calling.
    if(!activityHash.containsKey(id))
        return null;
        
    Activity activity = (Activity)activityHash.get(id);
    activity.setStatus(status, rc);
    // Only Running sets a start time and only Completed sets an end time; other statuses keep the
    // time only in completedActivityHash.
    if(status.equals("Running"))
        activity.setStartTime(time);
    else if(status.equals("Completed"))
        activity.setEndTime(time);
        
    if(!status.equals("Running") && !status.equals("Pending"))
    {
        completedActivityHash.put(id, time);
    }
    
    // Every status change also purges old finished activities, so cleanup happens only while
    // messages keep arriving.
    if(!completedActivityHash.isEmpty())
    	removeCompletedActivities();
    
    return activity;
}

private void removeCompletedActivities()
{
	Enumeration<String> completedIds = completedActivityHash.keys();

	String completeId;
	String completeTimeStr;
	long completeTime;
	long currentTime = System.currentTimeMillis();
	
	while(completedIds.hasMoreElements())
	{
		completeId = completedIds.nextElement();
		completeTimeStr = completedActivityHash.get(completeId);
		// The stored time is read as seconds and scaled to milliseconds; an empty time makes
		// Long.valueOf throw NumberFormatException, which reaches run's catch.
		completeTime = Long.valueOf(completeTimeStr) * 1000;
		
		// Entries older than 200 seconds are removed, e.g. a time of 1000 s gives 1,000,000 ms,
		// and at a current time of 1,250,000 ms the 250,000 ms gap exceeds the limit.
		if((currentTime - completeTime) > 200000)
		{
			activityHash.remove(completeId);
			completedActivityHash.remove(completeId);
		}
	}
}

private boolean containsActivity(String id)
{
    if(activityHash.containsKey(id))
        return true;
    else
        return false;
}

private void storeUDPArray(String[] udp)
{
    if(storedUDPArrays == null)
        storedUDPArrays = new Vector();
        
    storedUDPArrays.addElement(udp);
}

public void processStoredUDPArrays()
{
    // With nothing stored it just makes sure the flag is set and returns.
    if(storedUDPArrays == null || storedUDPArrays.size() <= 0)
    {
        setUpdateTableModel(true);
        return;
    }
    
    setUpdateTableModel(false);
    
    // Replays messages in the order they were stored, through the same path as live messages.
    for(int i=0; i<storedUDPArrays.size(); i++)
        processUDPArray((String[])storedUDPArrays.elementAt(i));
        
    storedUDPArrays = new Vector();
    setUpdateTableModel(true);
}

public boolean isUpdatingTableModel() {
	return updateTableModel;
}

public void setUpdateTableModel(boolean newUpdateTableModel) {
	updateTableModel = newUpdateTableModel;
}

/**
 * The thread shouldn't keep running if the program
 * is not running.
 */
public void killThread()
{
    // The loop exits only after the current poll and sleep complete.
    die = true;
}

public void startThread()
{
    // Thread.start may be called only once per object, so a second startThread call throws
    // IllegalThreadStateException.
    die = false;
    start();
}
}
