/*
 * Edits or creates one workflow environment entry, either a script to run or a key/value variable,
 * as chosen by the type code. The constructor lays out the fields for that type. It sets a "new"
 * or "edit" title depending on whether an entry was passed in. On OK, setEnvVar copies the field
 * values into that entry, or into a new one, which getEnvVar then returns.
 */
package com.elvilix.workflow.ui.dialogs;

import com.elvilix.core.ui.controls.OMCombo;
import com.elvilix.core.ui.dialogs.OMDialog;
import com.elvilix.generated.EnvVar;
import com.elvilix.workflow.core.IWorkflowConstants;
import com.elvilix.workflow.ui.WorkflowMessages;

import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class EnvVarDialog extends OMDialog implements IWorkflowConstants {
    public static final int SCRIPT = 0;
    public static final int VAR    = 1;
    
    Label typeLBL;
    Label keyLBL;
    Label valueLBL;
    
    OMCombo typeCB;
    Text keyTxt;
    Text valueTxt;
    
    EnvVar input;
    int type;
    
    public EnvVarDialog(Shell parentShell, int type, EnvVar input) {
        super(parentShell,"");
        this.input = input;
        this.type = type;
        // A type other than SCRIPT or VAR adds no fields and no title.
        switch(type) {
        case SCRIPT:
            addTextField(WorkflowMessages.ENVVAR_SCRIPT_HEADER, input==null?null:input.getKey(), false, 100);
            if (input==null) setTitle(WorkflowMessages.ENVVARDIALOG_NEW_ENV_SCRIPT);
            else setTitle(WorkflowMessages.ENVVARDIALOG_EDIT_ENV_SCRIPT);
            break;
        case VAR:
            addTextField(WorkflowMessages.ENVVAR_KEY_HEADER, input==null?null:input.getKey(), false, 100);
            addMacrosField(WorkflowMessages.ENVVAR_VALUE_HEADER, input==null?null:input.getValue(), true, 100);
            if (input==null) setTitle(WorkflowMessages.ENVVARDIALOG_NEW_ENV_VAR);
            else setTitle(WorkflowMessages.ENVVARDIALOG_EDIT_ENV_VAR);
            break;
        }   
    }
    
    public EnvVar getEnvVar() {
        return input;
    }
    
    private void setEnvVar() {
        // An existing entry is changed in place, so the caller's object carries the edits.
        if (input==null) input = new EnvVar(); // this is the output, so we create a new one.
        String key;
        String value;
        switch(type) {
        case SCRIPT:
            input.setType("Run");
            input.setKey(getStringValue(WorkflowMessages.ENVVAR_SCRIPT_HEADER));
            input.setValue("");
            break;
        case VAR:
            key = getStringValue(WorkflowMessages.ENVVAR_KEY_HEADER);
            value= getStringValue(WorkflowMessages.ENVVAR_VALUE_HEADER);
            // An empty or missing value marks the entry "Unset": for example, key "PATH" with a
            // blank value gives type "Unset", while value "/opt/bin" gives "Set".
            if (value!=null && !value.equals("")) input.setType("Set");
            else input.setType("Unset");
            input.setKey(key);
            input.setValue(value);
            break;
        }   
    }
    
    
    @Override
    protected void okPressed() {
        super.okPressed();
        setEnvVar();
    }
    
    
}
