/*
 * Builds the single page of the new-service wizard: a label and one text field for the service
 * name. Each key release, text change and focus loss calls handleEvent, which runs validatePage
 * and sets page completion from its result, so Finish is enabled only while all three name checks
 * pass. The page starts incomplete. getWorkflowName hands the trimmed text to the wizard, while
 * validation checks the raw text.
 */
package com.elvilix.workflow.ui.wizards;

import com.elvilix.core.exceptions.EditCheckException;
import com.elvilix.core.models.EditCheckUtils;
import com.elvilix.core.ui.controls.OMLabel;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;

public class WorkflowServicesWizardPage extends WizardPage {

    /**
     * Shown as the page description by the one-argument constructor only.
     */
    private static String DESC = "Create a new Workflow Service.";

    /**
     * Created in createControl; getWorkflowName and validatePage read it, so neither may run
     * before the control exists.
     */
    private Text nameTxt;

    public WorkflowServicesWizardPage(String pageName) {
        super(pageName);

        setTitle("Workflow Service");
        setDescription(DESC);
    }
    
    public WorkflowServicesWizardPage(String pageName, String title, ImageDescriptor titleImage) {
        super(pageName, title, titleImage);
    }

    /*
     * (non-Javadoc) Method declared on IDialogPage.
     */
    public void createControl(Composite parent) {
        initializeDialogUnits(parent);
        // When the parent uses a GridData, its height hint is set to 60 before the page's own
        // controls are added.
        if (parent.getLayoutData() instanceof GridData) {
            GridData gd = (GridData) parent.getLayoutData();
            gd.heightHint = 60;
            parent.setLayoutData(gd);
        }

        Composite topLevel = new Composite(parent, SWT.NONE);
        topLevel.setLayout(new GridLayout());
        topLevel.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_FILL));
        topLevel.setFont(parent.getFont());

        OMLabel label = new OMLabel(topLevel, SWT.NONE, false);
        label.setText("Enter Workflow Service Name:");
        
        nameTxt = new Text(topLevel, SWT.BORDER | SWT.SINGLE);
        GridData gd = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.GRAB_HORIZONTAL);
        // The field requests a width of 150 pixels and also grabs extra horizontal space.
        gd.widthHint = 150;
        nameTxt.setLayoutData(gd);

        // Registers the composite as the page control before listeners are attached.
        setControl(topLevel);

        initListeners();
        
        // The field starts empty, so the page is marked incomplete until a valid name is typed.
        setPageComplete(false);
    }

    protected void initListeners() {
        nameTxt.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent e) {
                // All three listeners share one path, so every change re-evaluates completion.
                handleEvent(null);
            }
        });
        nameTxt.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                handleEvent(null);
            }
        });
        nameTxt.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent e) {
                handleEvent(null);
            }
        });

    }
    
    protected String getWorkflowName() {
        // Surrounding spaces are removed, so "  Deploy " is returned as "Deploy".
        return nameTxt.getText().trim();
    }
    
    public void handleEvent(Event event){
        // Validation both sets the error message and returns the flag that enables Finish.
        setPageComplete(validatePage());
    }
    
    protected boolean validatePage(){        
        try {
            // The checks run in order and stop at the first EditCheckException; the untrimmed text
            // is checked.
            EditCheckUtils.isNullOrEmpty(this, "Workflow Service Name", nameTxt.getText());
            EditCheckUtils.containsInvalidChars(this, "Workflow Service Name", nameTxt.getText());
            EditCheckUtils.containsDoubleQuoteChars(this, "Workflow Service Name", nameTxt.getText());
        } catch (EditCheckException ece){
            // The failing check's message is shown as the error and the plain message is cleared.
            setErrorMessage(ece.getMessage());
            setMessage(null);
            return false;
        }
        
        // Passing all checks clears any earlier error message.
        setErrorMessage(null);
        
        return true;
    }
}
