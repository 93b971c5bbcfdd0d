/*
 * Builds the master side as a titled section with a grid client and registers it as a SectionPart
 * of the managed form. That part's dispose removes the model listener and unregisters the
 * controls, so this block is torn down along with the form. Edits in the master are reported by
 * marking that part dirty. Registering a control disables it when the page's input cannot be
 * written.
 */
package com.elvilix.core.ui.editors;

import com.elvilix.core.events.IModelChangedListener;
import com.elvilix.core.models.DataParent;
import com.elvilix.core.ui.OMFormToolkit;

import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.MasterDetailsBlock;
import org.eclipse.ui.forms.SectionPart;
import org.eclipse.ui.forms.widgets.Section;

/**
 * A master/details block whose master is a section of numColumns columns. The master is built in this order:
 * castEditorInput, fillMasterBody, registerControls, initListeners, update; the block then listens to the model of
 * the editor input.
 */
public abstract class OMMasterDetailsPart extends MasterDetailsBlock implements IModelChangedListener {

	protected OMFormPage parentPage;
	private String title;
	private String description;
	private int numColumns;
	/**
	 * Assigned only in createMasterPart, so fireSaveNeeded needs that method to have run first.
	 */
	private SectionPart masterSectionPart;

	public OMMasterDetailsPart(OMFormPage parentPage, String title, String description, int numColumns) {
		this.parentPage = parentPage;
		this.title = title;
		this.description = description;
		this.numColumns = numColumns;
	}

	protected abstract void castEditorInput(IEditorInput input);

	protected abstract void fillMasterBody(IManagedForm managedForm, OMFormToolkit toolkit, Composite client);

	protected abstract void registerControls();

	protected abstract void unregisterControls();

	protected abstract void initListeners(IManagedForm managedForm, SectionPart masterSectionPart);

	protected abstract void update();

	protected void createMasterPart(IManagedForm managedForm, Composite parent) {
		OMFormToolkit toolkit = (OMFormToolkit) managedForm.getToolkit();
		Section section = toolkit.createSection(parent, Section.TITLE_BAR | Section.DESCRIPTION);
		section.setText(title);
		section.setDescription(description);
		Composite client = toolkit.createComposite(section);
		client.setLayout(new GridLayout(numColumns, false));
		section.setClient(client);
		// Final, so that the anonymous part's dispose reaches the same input the listener was
		// added to.
		final IEditorInput input = parentPage.getEditorInput();
		// An anonymous part, so that when the managed form disposes its parts it also removes this
		// block's model listener and unregisters its controls.
		masterSectionPart = new SectionPart(section) {
			public void dispose() {
				if (input instanceof DataParent)
					((DataParent) input).removeModelChangedListener(OMMasterDetailsPart.this);
				unregisterControls();
				super.dispose();
			}
		};
		// Added before the body is filled, so that the part already belongs to the form when
		// initListeners receives it.
		managedForm.addPart(masterSectionPart);
		castEditorInput(input);
		fillMasterBody(managedForm, toolkit, client);
		registerControls();
		initListeners(managedForm, masterSectionPart);
		update();
		// Listening starts only after the controls exist and update has shown the current state.
		if (input instanceof DataParent)
			((DataParent) input).addModelChangedListener(this);
	}

	protected void createToolBarActions(IManagedForm managedForm) {
	}

	protected OMFormPage getPage() {
		return parentPage;
	}

	/**
	 * Disables the control if the editor input is read-only for the user.
	 */
	protected void registerControl(Control control) {
		// This only disables; on a writable input the control's enablement is left as it is.
		if (!parentPage.canWriteToInput())
			control.setEnabled(false);
	}

	protected void unregisterControl(Control control) {
	}

	protected void fireSaveNeeded() {
		// Marking the section part dirty reports the change to the managed form that holds it.
		masterSectionPart.markDirty();
	}
}
