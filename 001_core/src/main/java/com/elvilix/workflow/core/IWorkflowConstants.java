/*
 * Shared constants for the build manager's tables, menus, window sizes, view actions and date
 * formats. Header label strings are the keys that tie the pieces together. COL_NAMES and the
 * *_COL_ID constants give each of the 13 main headers a table position. Four Hashtable subclasses,
 * each built once when the interface is initialized, map a header to a field name, to a width and
 * to an index, and map a field name back to its header. Renaming a header or moving a column
 * therefore means changing the arrays, the index constants and all four maps together.
 */
package com.elvilix.workflow.core;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Hashtable;

public interface IWorkflowConstants {

    public static final String PATTERN_DELIM = "&&";

    public static final String PUBLIC_JOB_LBL = "Public Workflows";
    public static final String PRIVATE_JOB_LBL = "Private Workflows";
    public static final String PUBLIC_DEPLOY_LBL = "Public Deploy Services";
    public static final String PUBLIC_WORKFLOWSERVICES_LBL = "Public Workflow Services";
    
    public static final String SPLASH_IMG = "/resources/build_manager_splash.jpg";
    public static final String PREFS_DL = "::";
    public static final String ERROR_MSG_TITLE = "Build Manager";
    public static final String FILTER_MGR_NAME = "View Manager";
    public static final String EDIT_FILTER_NAME = "View Editor";

    public static final String BUILD_MGR_NAME = "Elvilix Build Manager";
    public static final String ACTIVITY_DETAIL_NAME = "Build Step Detail";

    public static final String  ACTIVITY_HEADER = "Activity Type";
    public static final String  JOB_HEADER = "Build Job";
    public static final String  MACHINE_HEADER = "Build Machine";
    public static final String  LABEL_HEADER = "Build Label";
    public static final String  USER_HEADER = "User";
    public static final String  STEP_HEADER = "Build Step";
    public static final String  STATUS_HEADER = "Status";
    public static final String  RESULT_HEADER = "Result";
    public static final String  START_TIME_HEADER = "Start Time";
    public static final String  START_DATE_HEADER = "Start Date";
    public static final String  END_TIME_HEADER = "Complete Time";
    public static final String  ELAPSED_TIME_HEADER = "Elapsed Time";
    public static final String  KB_SERVER_HEADER = "KB Server";
    public static final String  BUILD_NUMBER_HEADER = "Build Number";
    public static final String  ID_HEADER = "Step ID";
    
    
    /**
     * These history-only headers, together with START_DATE_HEADER and ID_HEADER, have no entry in
     * any of the four header maps, so a lookup with one of them returns null.
     */
    public static final String  RUN_NUM_HEADER = "Run Number";
    public static final String  DIFFS_HEADER = "Diffs";
    public static final String  DURATION_HEADER = "Duration";

    // Order matches the *_COL_ID constants
    public static final String[] COL_NAMES = new String[] {
        JOB_HEADER ,
        BUILD_NUMBER_HEADER,
        LABEL_HEADER ,
        ACTIVITY_HEADER ,
        STEP_HEADER ,
        STATUS_HEADER ,
        RESULT_HEADER ,
        MACHINE_HEADER ,
        USER_HEADER ,
        START_TIME_HEADER ,
        END_TIME_HEADER ,
        ELAPSED_TIME_HEADER ,
        KB_SERVER_HEADER,
    };
    
    
    /**
     * Positions here match the HIST_*_COL_ID constants, and HIST_COL_WIDTHS gives one width per
     * position; for example DURATION_HEADER sits at index 4 and gets width 150, while the other
     * four columns get 100.
     */
    public static final String[] HIST_COL_NAMES = new String[] {
    	RUN_NUM_HEADER,
    	RESULT_HEADER,
    	START_DATE_HEADER,
    	START_TIME_HEADER,
    	DURATION_HEADER
    };
    
    public static final int[] HIST_COL_WIDTHS = new int[] {
    	100, 100, 100, 100, 150
    };

    /**
     * This default subset of 8 headers is not in *_COL_ID order, so an array position here is not
     * a full-table index. For example, ACTIVITY_HEADER is at position 1 here, but
     * COL_TO_INDEX_HASH maps it to 3.
     */
    public static final String[] DEFAULT_COL_NAMES = new String[] {
        JOB_HEADER,
        ACTIVITY_HEADER,
        STEP_HEADER ,
        STATUS_HEADER ,
        RESULT_HEADER,
        MACHINE_HEADER,
        USER_HEADER,
        END_TIME_HEADER,
    };
    
    /**
     * This holds the 10 headers of COL_NAMES without the start, complete and elapsed time columns,
     * in the same relative order.
     */
    public static final String[] FILTER_COL_NAMES = new String[] {
        JOB_HEADER,
        BUILD_NUMBER_HEADER,
        LABEL_HEADER ,
        ACTIVITY_HEADER,
        STEP_HEADER ,
        STATUS_HEADER ,
        RESULT_HEADER,
        MACHINE_HEADER,
        USER_HEADER,
        KB_SERVER_HEADER 
    };
    /**
     * This is COL_NAMES plus ID_HEADER at position 13, a column that has no *_COL_ID constant and
     * no entry in the header maps.
     */
    public static final String[] ACTIVITY_DETAIL_COL_NAMES = new String[] {
        JOB_HEADER ,
        BUILD_NUMBER_HEADER,
        LABEL_HEADER ,
        ACTIVITY_HEADER ,
        STEP_HEADER ,
        STATUS_HEADER ,
        RESULT_HEADER ,
        MACHINE_HEADER ,
        USER_HEADER ,
        START_TIME_HEADER ,
        END_TIME_HEADER ,
        ELAPSED_TIME_HEADER ,
        KB_SERVER_HEADER,
        ID_HEADER
    };
    
    
    /**
     * These values must equal each header's position in COL_NAMES and its value in
     * COL_TO_INDEX_HASH; for example COL_NAMES[5] is STATUS_HEADER and STATUS_COL_ID is 5.
     */
    public static final int JOB_COL_ID              = 0;
    public static final int BUILD_NUMBER_COL_ID     = 1;
    public static final int LABEL_COL_ID            = 2;
    public static final int ACTIVITY_COL_ID         = 3;   
    public static final int STEP_COL_ID             = 4;
    public static final int STATUS_COL_ID           = 5;   
    public static final int RESULT_COL_ID           = 6;   
    public static final int MACHINE_COL_ID          = 7;   
    public static final int USER_COL_ID             = 8;   
    public static final int START_TIME_COL_ID       = 9;   
    public static final int END_TIME_COL_ID         = 10;   
    public static final int ELAPSED_TIME_COL_ID     = 11;  
    public static final int KB_SERVER_COL_ID        = 12;  
    
    /**
     * Keys are exactly the 13 headers of COL_NAMES, so get with any other header returns null.
     * Because Hashtable rejects null keys, get(null) throws NullPointerException instead of
     * returning null.
     */
    public static final Hashtable<String, String> COL_TO_FIELD_HASH = 
        new StaticInitColumnToFieldHash();

    /**
     * This gives a width for each of the 13 main headers: 180 for job, activity, step, label and
     * KB server; 130 for the two time columns; 90 for the rest.
     */
    public static final Hashtable<String, Integer> COL_TO_WIDTH_HASH =
        new StaticInitColumnToWidthHash();
    
    /**
     * This is the exact inverse of COL_TO_FIELD_HASH, so looking up a header's field name here
     * returns the same header.
     */
    public static final Hashtable<String, String> FIELD_TO_COL_HASH = 
        new StaticInitFieldToColumnHash();

    /**
     * The values repeat the *_COL_ID constants, which lets code turn a header label into its
     * COL_NAMES position without scanning the array.
     */
    public static final Hashtable<String, Integer> COL_TO_INDEX_HASH =
        new StaticInitColumnToIndexHash();
    
    /**
     * These are positions into HIST_COL_NAMES and HIST_COL_WIDTHS.
     */
    public static final int HIST_BUILD_NUM_COL_ID   = 0;
    public static final int HIST_RESULT_COL_ID		= 1;
    public static final int HIST_START_DATE_COL_ID  = 2;
    public static final int HIST_START_TIME_COL_ID  = 3;   
    public static final int HIST_DURATION_COL_ID    = 4;

    //=====================
    // Menu constants
    //=====================

    public static final String FILE_MENU = "File";
    public static final String EXIT_MENU = "Exit";
    public static final String EXPORT_MENU = "Export";

    public static final String MONITOR_MENU = "Monitor";
    public static final String START_MONITOR_MENU = "Start";
    public static final String STOP_MONITOR_MENU = "Stop";
    public static final String PAUSE_MONITOR_MENU = "Pause";
    public static final String BUILD_STEPS_MENU = "Steps";
    public static final String CLEAR_ALL_MONITOR_MENU = "Clear All";
    public static final String CLEAR_SEL_MONITOR_MENU = "Clear Selected";
    public static final String STEP_DETAIL_MENU = "Detail...";

    public static final String FILTER_MENU = "View";
    public static final String APPLY_FILTER_MENU = "Apply";
    public static final String DELETE_FILTER_MENU = "Delete";
    public static final String EDIT_FILTER_MENU = "Edit";
    public static final String COPY_FILTER_MENU = "Copy";
    public static final String NEW_FILTER_MENU = "New";
    public static final String CLEAR_ACTIVE_FILTER_MENU = "Clear";

    public static final String WINDOW_MENU = "Window";
    public static final String SHOW_VIEW_MENU = "Show View";
    public static final String CUSTOMIZE_COLUMNS_MENU = "Customize Columns...";
    public static final String ENABLE_AUTOSCROLL_MENU = "Enable Autoscroll";
    
    public static final String HELP_MENU = "Help";
    public static final String HELP_DOC_MENU = "Build Manager Help";

    //=====================
    // Default views sizes
    //=====================
    public static final int DEFAULT_BUILD_MGR_WIDTH = 850;
    public static final int DEFAULT_BUILD_MGR_HEIGHT = 300;
    public static final int DEFAULT_FILTER_MGR_WIDTH = 175;
    public static final int DEFAULT_FILTER_MGR_HEIGHT = 250;
    public static final int DEFAULT_ACTIVITY_DETAIL_WIDTH = 275;
    public static final int DEFAULT_ACTIVITY_DETAIL_HEIGHT = 450;
    public static final int DEFAULT_FILTER_EDITOR_WIDTH = 500;
    public static final int DEFAULT_FILTER_EDITOR_HEIGHT = 300;
    /**
     * COL_TO_WIDTH_HASH does not use this value; it holds its own width for every main column.
     */
    public static final int DEFAULT_COL_WIDTH = 75;

    //=====================
    // View action constants
    //=====================
    public static final int APPLY_FILTER        = 1;
    /**
     * Each action is a distinct power of two, so actions can be combined in one int mask with
     * bitwise OR; for example ADD_FILTER | DELETE_FILTER is 18, and (mask & EDIT_FILTER) != 0
     * tests for one action.
     */
    public static final int ADD_FILTER          = 2;
    public static final int COPY_FILTER         = 4;
    public static final int EDIT_FILTER         = 8;
    public static final int DELETE_FILTER       = 16;


    //=====================
    // Workflow Service View constants
    //=====================
    public static final int WF_PUBLIC_COL_IDX           = 0;
    public static final int WF_NAME_COL_IDX             = 1;
    public static final int WF_OWNER_COL_IDX            = 2;
    public static final int WF_LAST_DATE_COL_IDX        = 3;
    public static final int WF_LAST_NUMBER_COL_IDX      = 4;

    public static final String WF_PUBLIC_HEADER         = "";
    public static final String WF_NAME_HEADER           = "Name";
    public static final String WF_OWNER_HEADER          = "Owner";
    public static final String WF_LAST_DATE_HEADER      = "Last Date";
    public static final String WF_LAST_NUMBER_HEADER    = "Last Number";

    /**
     * Positions here match the WF_*_COL_IDX constants.
     */
    public static final String WF_COL_NAMES[]  = {
        WF_PUBLIC_HEADER,
        WF_NAME_HEADER,
        WF_OWNER_HEADER,
        WF_LAST_DATE_HEADER,
        WF_LAST_NUMBER_HEADER
    };

    /**
     * There is one weight per WF_COL_NAMES entry, and the weights sum to 100 (5+40+15+20+20), so
     * each reads as a share of the total.
     */
    public static final int[] WF_COL_WEIGHTS = new int[] {
        5, 40, 15, 20, 20};



    public static final int ENV_TYPE_COL_IDX = 0;
    public static final int ENV_KEY_COL_IDX = 1;
    public static final int ENV_VALUE_COL_IDX = 2;




    //=====================
    // Deploy Service View constants
    //=====================
    public static final int DEP_MACHINE_COL_IDX     = 0;
    /**
     * These indices match the positions in DEP_COL_NAMES and DEP_COL_WIDTHS.
     */
    public static final int DEP_ACTIVITY_COL_IDX    = 1;
    public static final int DEP_RESULT_COL_IDX      = 2;

    public static final String DEP_MACHINE_HEADER           = "Machine";
    public static final String DEP_ACTIVITY_HEADER          = "Activity";
    public static final String DEP_RESULT_HEADER            = "Result";

    public static final String DEP_COL_NAMES[]  = {
        DEP_MACHINE_HEADER,
        DEP_ACTIVITY_HEADER,
        DEP_RESULT_HEADER,
    };

    /**
     * The three widths sum to 100, giving the activity column half of the total and the others a
     * quarter each.
     */
    public static final int[] DEP_COL_WIDTHS = new int[] {
        25, 50, 25
    };

    //==============================
    // Deploy Service Tree constants
    //==============================
    public static final int MACHINE_EXECUTE_COL = 0;
    public static final  int MACHINE_NAME_COL = 1;


    //=====================
    // Workflow View constants
    //=====================
    public static final String AVAILABLE_MACHINES = "availableMachines";
    public static final String IS_OWNER = "isOwner";

    //=====================
    // Preferences constants
    //=====================
    public static final String PREF_DEFAULT_OUT_DIR = "default_out_dir";
    public static final String PREF_AUTO_LOAD_DATA = "auto_load_data";


    //=====================
    // Deploy Service constants
    //=====================
    public static final int EC_MISSING_MACHINES = 0;
    public static final int EC_NO_LOCAL_OUT_DIR = 1;
    public static final int EC_NO_REMOTE_OUT_DIR = 2;

    //=======================
    // BMGR Date constants
    //=======================
    public static final String DATE_PATTERN = "yyyy-MM-dd HH_mm_ss";
    /**
     * OLD_LOG_PATTERN uses a two-digit year and underscores between time fields, while
     * OLD_IMP_PATTERN uses a four-digit year and runs hours, minutes and seconds together.
     */
    public static final String OLD_LOG_PATTERN = "MM-dd-yy HH_mm_ss";
    public static final String OLD_IMP_PATTERN = "MM-dd-yyyy HHmmss";
    /**
     * getDateInstance returns the default locale's date-only format in the default style, so
     * values formatted with it carry no time of day.
     */
    public static final SimpleDateFormat sdf = (SimpleDateFormat)DateFormat.getDateInstance();
	
    /**
     * This format and logURLSDF share the same fields but differ in the time separator, colons
     * here and underscores there. Text produced by one therefore fails to parse with the other,
     * because SimpleDateFormat matches literal characters exactly.
     */
    public static final SimpleDateFormat logDisplaySDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    public static final SimpleDateFormat logURLSDF = new SimpleDateFormat(DATE_PATTERN); 
    
    
    /**
     * Fills the header-to-field map in its constructor. The constructor is private, so within this
     * interface the only instance is the one assigned to COL_TO_FIELD_HASH.
     */
    public final static class StaticInitColumnToFieldHash extends Hashtable<String, String>
    {
        private static final long serialVersionUID = -538063498576832205L;

        private StaticInitColumnToFieldHash() {
            super();

            put(ACTIVITY_HEADER, "activity");
            put(JOB_HEADER, "job");
            put(MACHINE_HEADER, "machine");
            put(USER_HEADER, "user");
            put(STEP_HEADER, "step");
            put(LABEL_HEADER, "label");
            put(STATUS_HEADER, "status");
            put(RESULT_HEADER, "result");
            // The three time headers map to the formatted field names rather than to raw time
            // names, unlike the other ten headers, which map to plain names.
            put(START_TIME_HEADER, "formattedStartTime");
            put(END_TIME_HEADER, "formattedEndTime");
            put(ELAPSED_TIME_HEADER, "formattedElapsedTime");
            put(KB_SERVER_HEADER, "kbServer");
            put(BUILD_NUMBER_HEADER, "buildNumber");
        }
    }

    /**
     * Fills the header-to-width map for COL_TO_WIDTH_HASH. Its private constructor limits
     * instances to the one created in this interface.
     */
    public final static class StaticInitColumnToWidthHash extends Hashtable<String, Integer>
    {
        private static final long serialVersionUID = 8889604687921061874L;

        private StaticInitColumnToWidthHash() {
            super();

            put(ACTIVITY_HEADER,        new Integer(180));
            put(JOB_HEADER,             new Integer(180));
            put(MACHINE_HEADER,         new Integer(90));
            put(USER_HEADER,            new Integer(90));
            put(STEP_HEADER,            new Integer(180));
            put(LABEL_HEADER,           new Integer(180));
            put(STATUS_HEADER,          new Integer(90));
            put(RESULT_HEADER,          new Integer(90));
            put(START_TIME_HEADER,      new Integer(130));
            put(END_TIME_HEADER,        new Integer(130));
            put(ELAPSED_TIME_HEADER,    new Integer(90));
            put(KB_SERVER_HEADER,       new Integer(180));
            put(BUILD_NUMBER_HEADER,    new Integer(90));
        }
    }

    /**
     * Every put here must mirror a put in StaticInitColumnToFieldHash with key and value swapped.
     * A pair added to only one map makes translating in one direction return null.
     */
    public final static class StaticInitFieldToColumnHash extends Hashtable<String, String>
    {
		private static final long serialVersionUID = 2187100522391326459L;

		private StaticInitFieldToColumnHash() {
            super();

            put("activity",                  ACTIVITY_HEADER);
            put("job",                       JOB_HEADER);
            put("machine",                   MACHINE_HEADER);
            put("user",                      USER_HEADER);
            put("step",                      STEP_HEADER);
            put("label",                     LABEL_HEADER);
            put("status",                    STATUS_HEADER);
            put("result",                    RESULT_HEADER);
            put("formattedStartTime",        START_TIME_HEADER);
            put("formattedEndTime",          END_TIME_HEADER);
            put("formattedElapsedTime",      ELAPSED_TIME_HEADER);
            put("kbServer",                  KB_SERVER_HEADER);
            put("buildNumber",               BUILD_NUMBER_HEADER);
        }
    }

    /**
     * Boxes each *_COL_ID constant under its header, so a change to an index constant carries into
     * this map automatically, but a new header needs its own put.
     */
    public final static class StaticInitColumnToIndexHash extends Hashtable<String, Integer>
    {
		private static final long serialVersionUID = 3096010398871287321L;

		private StaticInitColumnToIndexHash() {
            super();

            put(ACTIVITY_HEADER,  new Integer(ACTIVITY_COL_ID));
            put(JOB_HEADER,       new Integer(JOB_COL_ID));
            put(MACHINE_HEADER,   new Integer(MACHINE_COL_ID));
            put(USER_HEADER,      new Integer(USER_COL_ID));
            put(STEP_HEADER,      new Integer(STEP_COL_ID));
            put(LABEL_HEADER,     new Integer(LABEL_COL_ID));
            put(STATUS_HEADER,    new Integer(STATUS_COL_ID));
            put(RESULT_HEADER,    new Integer(RESULT_COL_ID));
            put(START_TIME_HEADER,new Integer(START_TIME_COL_ID));
            put(END_TIME_HEADER,  new Integer(END_TIME_COL_ID));
            put(ELAPSED_TIME_HEADER,new Integer(ELAPSED_TIME_COL_ID));
            put(KB_SERVER_HEADER, new Integer(KB_SERVER_COL_ID));
            put(BUILD_NUMBER_HEADER, new Integer(BUILD_NUMBER_COL_ID));
        }
    }
}
