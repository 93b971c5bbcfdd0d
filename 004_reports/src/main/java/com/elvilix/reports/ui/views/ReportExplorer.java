package com.elvilix.reports.ui.views;

/**
 * Lists the run reports (logs) kept on the KB server.
 */
public class ReportExplorer extends WorkflowLogExplorer {
}
