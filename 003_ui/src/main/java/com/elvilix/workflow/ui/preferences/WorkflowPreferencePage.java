/*
 * Preference page for two settings in the plugin's preference store: a default output directory
 * under "default_out_dir" and a boolean flag under "auto_load_data". createContents builds a field
 * editor for each setting and loads its saved value. Each change to the directory is validated at
 * once; an invalid directory marks the page invalid and shows the error on the field's label.
 * Apply and OK write both values to the store, and Restore Defaults resets the directory field.
 */
package com.elvilix.workflow.ui.preferences;

import com.elvilix.core.exceptions.EditCheckException;
import com.elvilix.core.ui.editors.OMDirectoryFieldEditor;
import com.elvilix.workflow.core.models.EditCheckUtils;
import com.elvilix.workflow.ui.Activator;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * This class implements the Workflow preference page.
 */
public class WorkflowPreferencePage extends PreferencePage implements
		IWorkbenchPreferencePage {
	private OMDirectoryFieldEditor outputDirEditor;
	private BooleanFieldEditor autoLoad;
	private Composite panel;
	/**
	 * Holds only the directory editor, so its controls are laid out in this group instead of in
	 * panel next to the checkbox.
	 */
	private Composite outputDirGroup;

	public WorkflowPreferencePage() {
		super();
		// Only this constructor attaches the plugin's preference store; the constructors that take
		// a title leave it unset here.
		setPreferenceStore(Activator.getInstance().getPreferenceStore());
	}

	public WorkflowPreferencePage(String title) {
		super(title);
	}

	public WorkflowPreferencePage(String title, ImageDescriptor image) {
		super(title, image);
	}

	/**
	 * @see PreferencePage#createContents(Composite)
	 */
	protected Control createContents(Composite parent) {
		panel = new Composite(parent, SWT.NONE);
		panel.setFont(parent.getFont());

		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		layout.verticalSpacing = 2;
		layout.marginWidth = 5;
		layout.marginHeight = 5;
		panel.setLayout(layout);

		outputDirGroup = new Composite(panel, SWT.NONE);
		outputDirGroup.setFont(panel.getFont());
		GridData outputDirGroupLayoutData = new GridData();
		outputDirGroupLayoutData.grabExcessHorizontalSpace = true;
		outputDirGroupLayoutData.horizontalAlignment = GridData.FILL;
		outputDirGroup.setLayoutData(outputDirGroupLayoutData);

		outputDirEditor = new OMDirectoryFieldEditor(
				"default_out_dir",
				Messages.DEFAULT_DIR_MESSAGE, outputDirGroup);
		outputDirEditor.setPage(this);
		outputDirEditor.setPreferenceStore(getPreferenceStore());
		// load() reads the saved value from the store, so it must come after setPreferenceStore.
		outputDirEditor.load();
		outputDirEditor.setEnabled(true, outputDirGroup);
		outputDirEditor
		.setPropertyChangeListener(new IPropertyChangeListener() {

			public void propertyChange(PropertyChangeEvent e) {
				// Each change to the directory field is validated with the editor's current
				// string.
				changeOutputDir(outputDirEditor.getStringValue());
			}
		});
		
		autoLoad = new BooleanFieldEditor("auto_load_data",
				Messages.LOAD_WF_MESSAGE, panel);
		autoLoad.setPage(this);
		autoLoad.setPreferenceStore(getPreferenceStore());
		autoLoad.load();
		autoLoad.setEnabled(true, panel);
		
		GridData layoutData = new GridData();
		layoutData.grabExcessHorizontalSpace = true;
		layoutData.grabExcessVerticalSpace = true;
		layoutData.horizontalAlignment = GridData.FILL;
		layoutData.verticalAlignment = GridData.FILL;
		panel.setLayoutData(layoutData);

		return panel;
	}

	/**
	 * @see org.eclipse.ui.IWorkbenchPreferencePage#init(org.eclipse.ui.IWorkbench)
	 */
	public void init(IWorkbench workbench) {
	}

	/**
	 * Validates the chosen directory and shows an error on the field if it is invalid.
	 */
	private void changeOutputDir(String outputDir) {
		// Validity and the label error are reset before each check, so a directory that has become
		// valid clears the earlier error; isValidBuildDir throws EditCheckException when it
		// rejects the path, and that message is shown on the label.
		setValid(true);
		outputDirEditor.getOMLabelControl(outputDirGroup)
		.clearError();
		try {
			EditCheckUtils.isValidBuildDir(this, "Build Dir",
					outputDir);
		} catch (EditCheckException ece) {
			setValid(false);
			outputDirEditor.getOMLabelControl(outputDirGroup)
			.showError(ece.getMessage());
		}
	}

	
	/**
	 * @see PreferencePage#performDefaults()
	 */
	@Override
	protected void performDefaults() {
		// Only the directory editor is reloaded from its default before the base class handling.
		outputDirEditor.loadDefault();
		super.performDefaults();
	}

	/**
	 * @see PreferencePage#performOk()
	 */
	@Override
	public boolean performOk() {
		// Both values are written before the base OK handling completes.
		performApply();
		return super.performOk();
	}

	/**
	 * @see PreferencePage#performApply()
	 */
	public void performApply() {
		outputDirEditor.store();
		autoLoad.store();
		// After store(), the same keys are written again directly from the editors' current
		// values.
		getPreferenceStore().setValue("default_out_dir", outputDirEditor.getStringValue());
		getPreferenceStore().setValue("auto_load_data", autoLoad.getBooleanValue());
	}

}
