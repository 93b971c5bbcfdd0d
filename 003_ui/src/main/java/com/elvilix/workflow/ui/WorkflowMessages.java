/*
 * Holds the localized UI strings for the workflow screens. When the class loads, the static block
 * asks NLS to assign each public static String field the bundle entry whose key equals the field's
 * name.
 */
package com.elvilix.workflow.ui;

import org.eclipse.osgi.util.NLS;

public class WorkflowMessages extends NLS {

  /**
   * Base name that NLS uses to find the properties file on the classpath, with locale variants
   * tried first.
   */
  private final static String BUNDLE_NAME = "com.elvilix.workflow.ui.resources"; //$NON-NLS-1$

  /**
   * See the properties file for the meaning of these parameters.
   */
  public static String ENVVAR_CONFIG_ENV;
  public static String ENVVAR_CONFIG_ENV_DESC;
  public static String ENVVAR_CONFIG_MACH_ENV;
  public static String ENVVAR_CONFIG_MACH_ENV_DESC;
  public static String ENVVAR_CONFIG_ACT_ENV;
  public static String ENVVAR_CONFIG_ACT_ENV_DESC;
  public static String ENVVAR_EDIT;
  public static String ENVVAR_NEW_SCRIPT;
  public static String ENVVAR_NEW_VARIABLE;
  public static String ENVVAR_REMOVE;
  /**
   * The type, key and value headers double as property names in the env-var table adapter, which
   * maps them in that order to columns 0, 1 and 2. Changing their text changes which property
   * strings select a column.
   */
  public static String ENVVAR_TYPE_HEADER;
  public static String ENVVAR_KEY_HEADER;
  public static String ENVVAR_SCRIPT_HEADER;
  public static String ENVVAR_VALUE_HEADER;
  public static String ENVVARDIALOG_EDIT_ENV_SCRIPT;
  public static String ENVVARDIALOG_EDIT_ENV_VAR;
  public static String ENVVARDIALOG_NEW_ENV_SCRIPT;
  public static String ENVVARDIALOG_NEW_ENV_VAR;
  /**
   * Being final, this field is not one of the bundle-loaded messages. Its three entries line up
   * with the type, key and value columns; read as relative weights, type takes 45 of 245 parts,
   * about 18 percent.
   */
  public static final int[] ENVVAR_COL_WEIGHTS = { 45, 100, 100 };
  /**
   * Lowercase names follow the same rule as the rest: each bundle key must equal the field name
   * exactly, case included.
   */
  public static String history_editor_input_error;
  public static String history_page_title;
  public static String workflow_editor_input_error;
  public static String workflow_envvar_input_error;
  public static String workflow_activitymaster_input_error;
  public static String workflow_explorer_no_data_form;
  public static String workflow_schedule_warning_title;
  public static String workflow_schedule_public_mycomputer_warning;
  public static String workflow_remote_browse_warning_title;
  public static String workflow_remote_browse_warning;
  public static String workflow_circular_activity_warning_title;
  public static String workflow_circular_activity_warning;
  public static String workflow_editor_title;
  public static String workflow_overview_title;
  public static String workflow_historytrends_title;
  public static String workflow_monitor_title;
  public static String workflow_ci_title;
  public static String workflow_name_lbl;
  public static String workflow_folder_lbl;
  public static String workflow_build_number_overwritePatternQuestion;
  public static String workflow_build_number_overwritePatternTitle;
  public static String job_number_lbl;
  public static String job_label_lbl;
  public static String macro_bt;
  public static String data_error_title;
  public static String schedule_data_error_msg;
  public static String no_schedule_msg;
  public static String schedule_label;
  public static String mins_lbl;
  public static String hours_lbl;
  public static String dates_lbl;
  public static String months_lbl;
  public static String weekdays_lbl;
  public static String schedule_form;

  /**
   * The WorkflowEditor_ prefix is part of each field name, so the matching keys in the properties
   * file must carry it too.
   */
  public static String WorkflowEditor_EXECUTE_ERROR;
  public static String WorkflowEditor_EXECUTE_ERROR_MSG;
  public static String WorkflowEditor_INIT_EXCEPTION;
  public static String WorkflowEditor_RENAME_LOG_MSG;
  public static String WorkflowEditor_SAVE_ERROR;
  public static String WorkflowEditor_SAVE_ERROR_MSG;
  public static String WorkflowEditor_CHECK_FOR_LOGS;

  static {
    // initialize resource bundle
    NLS.initializeMessages(BUNDLE_NAME, WorkflowMessages.class);
  }
}
