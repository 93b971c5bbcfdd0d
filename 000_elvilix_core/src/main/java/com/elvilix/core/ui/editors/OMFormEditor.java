package com.elvilix.core.ui.editors;

import com.elvilix.core.events.IModelChangedEvent;
import com.elvilix.core.events.IModelChangedListener;
import com.elvilix.core.exceptions.EditCheckException;
import com.elvilix.core.models.DataParent;
import com.elvilix.core.models.ISaveableWrapper;
import com.elvilix.core.privileges.EnablementFactory;
import com.elvilix.core.ui.OMFormToolkit;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IPathEditorInput;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.editor.IFormPage;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * An editor of a model object. On init it loads the object (ISaveableWrapper), starts editing it and listens to its
 * model; closing ends the edit, which restores an unsaved object. The subclass saves through the input in doSave:
 * commitFormPages, validateFormPages, then the save of the input, whose "saved" event (type 3) makes the editor
 * clean. Until then the editor stays dirty once its pages were committed with changes, or after forceSaveNeeded.
 */
public abstract class OMFormEditor extends FormEditor implements IModelChangedListener {

	private boolean saveNeeded;
	private boolean disposed;

	/**
	 * The model object of a file opened in the editor.
	 */
	protected abstract IEditorInput unmarshallTgtFile(String tgtFile);

	protected abstract void castEditorInput(IEditorInput input);

	protected abstract void setEditorTitle(boolean readOnly);

	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
		if (input instanceof IPathEditorInput)
			input = unmarshallTgtFile(((IPathEditorInput) input).getPath().toOSString());
		if (input == null)
			throw new PartInitException("No model object to edit"); //$NON-NLS-1$
		if (input instanceof ISaveableWrapper)
			((ISaveableWrapper) input).retrieveKBSObject();
		if (input instanceof DataParent)
			((DataParent) input).initModel();
		super.init(site, input);
		castEditorInput(input);
		setEditorTitle(!EnablementFactory.canWrite(input));
		if (input instanceof DataParent)
			((DataParent) input).addModelChangedListener(this);
		if (input instanceof ISaveableWrapper)
			((ISaveableWrapper) input).startEdit();
	}

	protected FormToolkit createToolkit(Display display) {
		return new OMFormToolkit(display);
	}

	public void modelChanged(IModelChangedEvent event) {
		if (event.getChangeType() == 3 && event.getChangeProvider() == getEditorInput()) {
			saveNeeded = false;
			editorDirtyStateChanged();
		}
	}

	public boolean isDirty() {
		return saveNeeded || super.isDirty();
	}

	public void forceSaveNeeded() {
		saveNeeded = true;
		editorDirtyStateChanged();
	}

	protected void commitFormPages(boolean onSave) {
		if (isDirty())
			saveNeeded = true;
		commitPages(onSave);
	}

	protected boolean validateFormPages(boolean onSave) {
		return getFirstInvalidPage() < 0;
	}

	/**
	 * The index of the first page with errors, or -1.
	 */
	protected int getFirstInvalidPage() {
		for (int i = 0; i < pages.size(); i++) {
			if (pages.get(i) instanceof OMFormPage && !((OMFormPage) pages.get(i)).errors.isEmpty())
				return i;
		}
		return -1;
	}

	/**
	 * Shows the page that reveals the given object.
	 */
	protected void revealInputObject(Object object) {
		if (object == null)
			return;
		for (int i = 0; i < pages.size(); i++) {
			if (pages.get(i) instanceof IFormPage && ((IFormPage) pages.get(i)).selectReveal(object)) {
				setActivePage(i);
				((IFormPage) pages.get(i)).selectReveal(object);
				return;
			}
		}
	}

	protected void DisplaySaveErrors() {
		DisplaySaveErrors("Save Error"); //$NON-NLS-1$
	}

	/**
	 * Lists the errors of all pages.
	 */
	protected void DisplaySaveErrors(String title) {
		StringBuilder message = new StringBuilder();
		for (Object page : pages) {
			if (page instanceof OMFormPage) {
				for (String error : ((OMFormPage) page).errors.values())
					message.append(error).append('\n');
			}
		}
		MessageDialog.openError(getSite().getShell(), title, message.toString().trim());
	}

	protected void DisplaySaveErrors(String title, EditCheckException exception) {
		MessageDialog.openError(getSite().getShell(), title, exception.getMessage());
	}

	public void doSaveAs() {
	}

	public boolean isSaveAsAllowed() {
		return false;
	}

	protected boolean isDisposed() {
		return disposed;
	}

	public void dispose() {
		disposed = true;
		IEditorInput input = getEditorInput();
		if (input instanceof DataParent)
			((DataParent) input).removeModelChangedListener(this);
		super.dispose();
		if (input instanceof ISaveableWrapper)
			((ISaveableWrapper) input).endEdit();
	}
}
