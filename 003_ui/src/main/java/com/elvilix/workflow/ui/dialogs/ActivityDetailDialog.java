/*
 * Shows the details of one workflow activity as labelled fields and turns its status into a link
 * that opens the activity's XML log report. The constructor builds the field list, and
 * overrideListeners attaches the link handler once the controls exist. showLogView derives the log
 * file name from the activity and hands it to a LaunchReportAction.
 */
package com.elvilix.workflow.ui.dialogs;

import com.elvilix.core.ui.dialogs.OMDialog;
import com.elvilix.reports.core.models.LogWrapper;
import com.elvilix.reports.ui.actions.LaunchReportAction;
import com.elvilix.workflow.core.models.Activity;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

public class ActivityDetailDialog extends OMDialog {
    /**
     * Passed as the width hint for every field in the dialog.
     */
    private static int DETAIL_WIDTH_HINT = 10;
    
    private Activity activity;
    
    /**
     * Created on the first link click and reused for later clicks, each time with a fresh log
     * input.
     */
    private LaunchReportAction launchReportAction;

    public ActivityDetailDialog(Shell shell, Activity activity) {
        super(shell, "Workflow Activity Detail");
        this.activity = activity;
        
        addDoubleLabelField("Activity Step", activity.getStep(), DETAIL_WIDTH_HINT);
        addDoubleLabelField("Activity Type", activity.getActivity(), DETAIL_WIDTH_HINT);
        addLabelLink("Status", "<A>" + activity.getStatus() + "</A>", false, DETAIL_WIDTH_HINT);
        addDoubleLabelField("Result", activity.getResult(), DETAIL_WIDTH_HINT);
        addDoubleLabelField("Build Machine", activity.getMachineLabel(), DETAIL_WIDTH_HINT);
        addDoubleLabelField("Build Job", activity.getJob(), DETAIL_WIDTH_HINT);
        addDoubleLabelField("Build Label", activity.getLabel(), DETAIL_WIDTH_HINT);
        addDoubleLabelField("Build Number", activity.getBuildNumber(), DETAIL_WIDTH_HINT);
        addDoubleLabelField("User", activity.getUser(), DETAIL_WIDTH_HINT);
        addDoubleLabelField("Start Time", activity.getFormattedStartTime(), DETAIL_WIDTH_HINT);
        addDoubleLabelField("End Time", activity.getFormattedEndTime(), DETAIL_WIDTH_HINT);
        addDoubleLabelField("Elapsed Time", activity.getFormattedElapsedTime(), DETAIL_WIDTH_HINT);
        addDoubleLabelField("KB Server", activity.getKbServer(), DETAIL_WIDTH_HINT);
        addDoubleLabelField("Step ID", activity.getId(), DETAIL_WIDTH_HINT);
    }
    
    private void showLogView() {
        try {
            // the log file name uses the job path with '/' replaced by '_'
            String logFileName = activity.getJob().replace('/', '_') + "-" + activity.getMachineLabel() + "-" + activity.getDate() + ".xml";
            
            LogWrapper logW = new LogWrapper(null, logFileName, activity.getJob(), activity.isPublic());
            
            if (launchReportAction == null) {
                launchReportAction = new LaunchReportAction();
            }
            launchReportAction.setInput(logW);
            launchReportAction.run();
        } catch (Exception e) {
            setErrorMessage("Could not open the log of this activity.");
        }
    }
    
    @Override
    protected void okPressed() {
        super.okPressed();
    }

    /**
	 * Adds the listener that opens the activity log from the status link
	 */
    @Override
    protected void overrideListeners() {
	    super.overrideListeners();
	    // Controls are looked up by their label, so the listener can only be attached after they
	    // are constructed; the "Status" key must match the label given to addLabelLink.
	    if (constructedControls()) {
	        Link link = (Link)getControl("Status");
	        if (link!=null) link.addListener(SWT.Selection, new Listener() {
                @Override
                public void handleEvent(Event event) {
                    showLogView();
                }});
	    }
	}
}
