/*
 * Derives the build manager's directory paths from a home directory, which falls back to user.dir
 * when null or empty. Log and filter locations depend on whether WorkflowDataManager reports
 * Windows.
 */
package com.elvilix.workflow.core;

public class Config
{
	public String buildManagerHome;
	public String userHome;
	public String filterHome;
	public String resourceHome;
	public String docHome;
	public String logHome;
    
    public Config()
    {
    	this(null);
    }
    
    public Config(String home)
    {
    	if (home == null || home.equals("")) 
    	{
			home = System.getProperty("user.dir");
		}
		this.buildManagerHome = home;
        
		this.resourceHome = buildManagerHome+"/resources/";
		// A trailing "bin" is removed before "doc/" is appended, so "/opt/bm/bin" becomes
		// "/opt/bm/doc/".
		this.docHome = buildManagerHome.replaceAll("bin$","");
		docHome += "doc/";
		this.userHome = System.getProperty("user.home");
		
		if (WorkflowDataManager.getPlatform() == WorkflowDataManager.WINDOWS)
		{
            // On Windows, logs go to a buildmanager folder beside home, and filters go to a
            // visible elvilix folder in the user home; other platforms use a hidden .elvilix
            // folder for both.
            this.logHome  = buildManagerHome+"/../buildmanager/log/"; 
			this.filterHome = userHome+"/elvilix/build_manager/filter/";	
		}	
		else
		{
            this.logHome = userHome+"/.elvilix/build_manager/log/";
			this.filterHome = userHome+"/.elvilix/build_manager/filter/";	
		}
	}
}
