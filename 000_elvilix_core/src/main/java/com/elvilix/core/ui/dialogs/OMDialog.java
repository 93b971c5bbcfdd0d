/*
 * Each add* call only queues a Runnable in fields. createDialogArea runs them in call order into
 * panel, and as they run the widgets fill controlList and, for required fields, validators.
 * createButtonBar checks the validators once OK exists, and each edit of a text, list or combo
 * checks them again. okPressed copies the widget values into the values map before the dialog
 * closes, and the getters read only that map, so a label that was never committed answers null.
 * Settings such as set2ThreeCol must be made before the dialog opens, because numColumns is read
 * while the fields are built.
 */
package com.elvilix.core.ui.dialogs;

import com.elvilix.integration.BrowserLauncher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * A dialog of labelled fields. The constructor of a subclass adds the fields (add*); the widgets are built when the
 * dialog opens, each control tagged with its label under "FIELD_NAME". OK takes the values (commitValues), so that
 * the get*Value methods answer after the dialog has closed. The label is the key of a field.
 * <p>
 * The text of the two-argument constructor is the message under the title set by setTitle, or the title if none is
 * set.
 */
public class OMDialog extends TitleAreaDialog {

	/**
	 * Each registered control stores its label under this key, and getControl and commitValues
	 * find fields by it.
	 */
	private static final String FIELD_NAME = "FIELD_NAME"; //$NON-NLS-1$

	/**
	 * A check of the fields; OK is enabled while all validators answer true.
	 */
	public interface Validator {
		public boolean validate();
	}

	protected String title;
	protected Composite panel;
	/**
	 * Filled while the fields are built, with one check for each required field.
	 */
	protected Vector<Validator> validators = new Vector<Validator>();
	/**
	 * Text, Combo, List and Link fields in creation order. For two fields with the same label,
	 * getControl returns the first one, while commitValues lets the later one overwrite the map
	 * entry.
	 */
	protected Vector<Control> controlList = new Vector<Control>();
	protected Vector<StructuredViewer> viewerList = new Vector<StructuredViewer>();

	private String description;
	private int numColumns = 2;
	/**
	 * The builders queued by the add* methods; createDialogArea runs them in order.
	 */
	private ArrayList<Runnable> fields = new ArrayList<Runnable>();
	/**
	 * Maps a label to its committed value: a String for text and combo fields, a String[] for
	 * lists, and the label text or null for viewers.
	 */
	private Map<String, Object> values = new HashMap<String, Object>();
	/**
	 * Set only by addSideBySideListWithArrow; commitValues copies their items into leftItems and
	 * rightItems.
	 */
	private List leftList, rightList;
	private String[] leftItems, rightItems;

	public OMDialog(Shell parentShell, String text) {
		super(parentShell);
		description = text;
	}

	public OMDialog(Shell parentShell, String title, String message) {
		this(parentShell, message);
		this.title = title;
	}

	public void setTitle(String title) {
		this.title = title;
		super.setTitle(title);
	}

	public void setDescription(String description) {
		this.description = description;
		// Before the dialog opens there is no shell, so the value is only stored and
		// createContents applies it later.
		if (getShell() != null)
			setMessage(description);
	}

	public void set2ThreeCol() {
		numColumns = 3;
	}

	public void setShowDataParentDescription(boolean show) {
		// the fields of this dialog show no model objects
	}

	protected Control createContents(Composite parent) {
		Control contents = super.createContents(parent);
		// Example: with only the text "Rename", the shell and the title both read "Rename" and
		// there is no message; with title "Rename" and message "Enter name", the title reads
		// "Rename" and "Enter name" appears below it.
		String heading = title != null ? title : description;
		getShell().setText(heading != null ? heading : ""); //$NON-NLS-1$
		super.setTitle(heading);
		if (title != null)
			setMessage(description);
		return contents;
	}

	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		panel = new Composite(area, SWT.NONE);
		// numColumns is read here, so calling set2ThreeCol after the dialog has opened does not
		// change the grid.
		GridLayout layout = new GridLayout(numColumns, false);
		layout.marginWidth = layout.marginHeight = 10;
		panel.setLayout(layout);
		panel.setLayoutData(new GridData(GridData.FILL_BOTH));
		for (Runnable field : fields)
			field.run();
		overrideListeners();
		return area;
	}

	protected Control createButtonBar(Composite parent) {
		Control buttonBar = super.createButtonBar(parent);
		// super.createButtonBar creates the OK button, so this is the first point at which a
		// failed check can disable it; earlier calls find no button and change nothing.
		validateFields();
		return buttonBar;
	}

	/**
	 * Called once the fields exist, for listeners of subclasses.
	 */
	protected void overrideListeners() {
	}

	public boolean constructedControls() {
		return panel != null && !panel.isDisposed();
	}

	public void validateFields() {
		boolean valid = true;
		// &= does not short-circuit, so every validator runs even after one has failed.
		for (Validator validator : validators)
			valid &= validator.validate();
		Button ok = getButton(IDialogConstants.OK_ID);
		if (ok != null)
			ok.setEnabled(valid);
	}

	protected void okPressed() {
		// This must come before super.okPressed, which closes the dialog and disposes its widgets.
		// Cancel takes no values, so the map keeps whatever an earlier OK left there.
		commitValues();
		super.okPressed();
	}

	/**
	 * Takes the values of the fields that still exist.
	 */
	public void commitValues() {
		for (Control control : controlList) {
			if (control.isDisposed())
				continue;
			String name = (String) control.getData(FIELD_NAME);
			if (control instanceof Text)
				values.put(name, ((Text) control).getText());
			else if (control instanceof Combo)
				values.put(name, ((Combo) control).getText());
			else if (control instanceof List)
				values.put(name, ((List) control).getSelection());
		}
		// A viewer stores the label text of its first selected element, not the element itself.
		for (StructuredViewer viewer : viewerList) {
			if (viewer.getControl().isDisposed())
				continue;
			Object element = viewer.getStructuredSelection().getFirstElement();
			values.put((String) viewer.getControl().getData(FIELD_NAME),
					element != null ? ((ILabelProvider) viewer.getLabelProvider()).getText(element) : null);
		}
		// The same field builds both lists, so if leftList is live, rightList exists too.
		if (leftList != null && !leftList.isDisposed()) {
			leftItems = leftList.getItems();
			rightItems = rightList.getItems();
		}
	}

	/**
	 * The text of a field, or the (first) selected item of a list.
	 */
	public String getStringValue(String label) {
		Object value = values.get(label);
		// Example: a list committed with "b" and "c" selected answers "b", a list with nothing
		// selected answers "", and an unknown label answers null.
		if (value instanceof String[])
			return ((String[]) value).length > 0 ? ((String[]) value)[0] : ""; //$NON-NLS-1$
		return (String) value;
	}

	/**
	 * The selected items (String[]) of a list.
	 */
	public Object getMultiSelectValue(String label) {
		return values.get(label);
	}

	public boolean getCheckedValue(String label) {
		return Boolean.TRUE.equals(values.get(label));
	}

	public String[] getLeftList() {
		return leftItems;
	}

	public String[] getRightList() {
		return rightItems;
	}

	public void setTextValue(String label, String value) {
		Control control = getControl(label);
		// Only Text fields change; for any other control, or for a label that is not found, the
		// call does nothing.
		if (control instanceof Text)
			((Text) control).setText(value != null ? value : ""); //$NON-NLS-1$
	}

	public Control getControl(String label) {
		for (Control control : controlList) {
			if (label.equals(control.getData(FIELD_NAME)))
				return control;
		}
		for (StructuredViewer viewer : viewerList) {
			if (label.equals(viewer.getControl().getData(FIELD_NAME)))
				return viewer.getControl();
		}
		return null;
	}

	public void addTextField(final String label, final String initialValue, final boolean allowEmpty,
			final int widthHint) {
		fields.add(() -> {
			createLabel(label);
			layout(createText(panel, label, initialValue, allowEmpty), widthHint, 0);
		});
	}

	public void addMacrosField(String label, String initialValue, boolean allowEmpty, int widthHint) {
		addTextField(label, initialValue, allowEmpty, widthHint);
	}

	/**
	 * A text field with a button that chooses a directory.
	 */
	public void addBrowseField(final String label, final String initialValue, final boolean allowEmpty,
			final int widthHint) {
		fields.add(() -> {
			createLabel(label);
			// The composite fills the value columns, and the text and the button share it in a
			// two-column inner grid with no margins.
			Composite comp = new Composite(panel, SWT.NONE);
			GridLayout layout = new GridLayout(2, false);
			layout.marginWidth = layout.marginHeight = 0;
			comp.setLayout(layout);
			layout(comp, widthHint, 0);
			final Text text = createText(comp, label, initialValue, allowEmpty);
			text.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			Button browse = new Button(comp, SWT.PUSH);
			browse.setText("Browse..."); //$NON-NLS-1$
			browse.addListener(SWT.Selection, e -> {
				DirectoryDialog dialog = new DirectoryDialog(getShell());
				dialog.setFilterPath(text.getText());
				// open() answers null when the user cancels, which leaves the text as it was.
				String dir = dialog.open();
				if (dir != null)
					text.setText(dir);
			});
		});
	}

	public void addList(final String label, final String[] items, final String initialValue,
			final boolean allowEmpty, final boolean multiSelect, final int widthHint, final int heightHint) {
		fields.add(() -> {
			createLabel(label);
			final List list = new List(panel, SWT.BORDER | SWT.V_SCROLL | (multiSelect ? SWT.MULTI : SWT.SINGLE));
			list.setItems(items != null ? items : new String[0]);
			// Selects the item equal to initialValue; a null or empty value leaves the list
			// unselected.
			if (initialValue != null && initialValue.length() > 0)
				list.setSelection(new String[] { initialValue });
			layout(list, widthHint, heightHint);
			register(list, label);
			if (!allowEmpty)
				validators.add(() -> list.getSelectionCount() > 0);
			list.addListener(SWT.Selection, e -> validateFields());
		});
	}

	public void addCombo(final String label, final String[] items, final String initialValue,
			final boolean allowEmpty, final int widthHint) {
		fields.add(() -> {
			createLabel(label);
			final Combo combo = new Combo(panel, SWT.READ_ONLY | SWT.DROP_DOWN);
			combo.setItems(items);
			// If initialValue is not among the items, indexOf gives -1, which select ignores, so
			// the combo stays empty and, when the field is required, OK stays disabled.
			if (initialValue != null)
				combo.select(combo.indexOf(initialValue));
			layout(combo, widthHint, 0);
			register(combo, label);
			if (!allowEmpty)
				validators.add(() -> combo.getSelectionIndex() >= 0);
			combo.addListener(SWT.Selection, e -> validateFields());
		});
	}

	/**
	 * A link over the whole width; its address (or its text) opens in the browser.
	 */
	public void addLink(final String text, boolean allowEmpty, final int widthHint) {
		fields.add(() -> {
			Link link = new Link(panel, SWT.WRAP);
			link.setText(text);
			GridData gd = layout(link, widthHint, 0);
			// The link spans every column, so it has no label cell.
			gd.horizontalSpan = numColumns;
			link.addListener(SWT.Selection, e -> {
				try {
					// e.text is the link's href, or its text when the anchor has none; a failure
					// appears as an error in the title area.
					BrowserLauncher.openURL(e.text);
				} catch (Exception ex) {
					setErrorMessage(ex.getMessage());
				}
			});
		});
	}

	/**
	 * A label and a link; the subclass listens to the link (getControl(label)).
	 */
	public void addLabelLink(final String label, final String linkText, boolean allowEmpty, final int widthHint) {
		fields.add(() -> {
			createLabel(label);
			Link link = new Link(panel, SWT.NONE);
			link.setText(linkText);
			layout(link, widthHint, 0);
			// Registered so that getControl can find it; commitValues stores no value for a Link.
			register(link, label);
		});
	}

	public void addDoubleLabelField(final String label, final String value, final int widthHint) {
		fields.add(() -> {
			createLabel(label);
			Label valueLabel = new Label(panel, SWT.NONE);
			valueLabel.setText(value != null ? value : ""); //$NON-NLS-1$
			layout(valueLabel, widthHint, 0);
		});
	}

	/**
	 * Two lists; the items of the right one depend on the selection in the left one (see createSideBySideLists).
	 */
	@SuppressWarnings("rawtypes")
	public void addSideBySideList(final String labelTextLeft, final String labelTextRight,
			final HashMap initialItems, final String initialValue, final boolean allowEmpty, final int widthHint,
			final int heightHint) {
		// Built when the dialog opens by createSideBySideLists, which does nothing here, so
		// without an override this field adds no widgets.
		fields.add(() -> createSideBySideLists(labelTextLeft, labelTextRight, initialItems, initialValue,
				allowEmpty, widthHint, heightHint));
	}

	/**
	 * Builds the lists of addSideBySideList; the items depend on the subclass.
	 */
	@SuppressWarnings("rawtypes")
	protected void createSideBySideLists(String labelTextLeft, String labelTextRight, HashMap initialItems,
			String initialValue, boolean allowEmpty, int widthHint, int heightHint) {
	}

	/**
	 * Two lists with buttons that move the selected items between them (three columns, see set2ThreeCol).
	 */
	public void addSideBySideListWithArrow(final String labelTextLeft, final String labelTextRight,
			final String[] leftItems, final String[] rightItems, final int widthHint, final int heightHint) {
		fields.add(() -> {
			// These are six cells. In the three-column grid of set2ThreeCol they make a caption
			// row (left, empty, right) and then a row of left list, buttons and right list; with
			// two columns they would not line up.
			new Label(panel, SWT.NONE).setText(labelTextLeft);
			new Label(panel, SWT.NONE);
			new Label(panel, SWT.NONE).setText(labelTextRight);
			leftList = createArrowList(leftItems, widthHint, heightHint);
			Composite buttons = new Composite(panel, SWT.NONE);
			buttons.setLayout(new GridLayout());
			buttons.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));
			createArrowButton(buttons, ">", true); //$NON-NLS-1$
			createArrowButton(buttons, "<", false); //$NON-NLS-1$
			rightList = createArrowList(rightItems, widthHint, heightHint);
		});
	}

	private List createArrowList(String[] items, int widthHint, int heightHint) {
		List list = new List(panel, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL);
		list.setItems(items != null ? items : new String[0]);
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.widthHint = widthHint;
		gd.heightHint = heightHint;
		list.setLayoutData(gd);
		return list;
	}

	private void createArrowButton(Composite parent, String text, final boolean toRight) {
		Button button = new Button(parent, SWT.PUSH);
		button.setText(text);
		button.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		button.addListener(SWT.Selection, e -> {
			List from = toRight ? leftList : rightList;
			List to = toRight ? rightList : leftList;
			// getSelection returns an array taken before the loop, so removing items does not
			// disturb it. remove(String) drops the first item with that text, so when texts are
			// equal the first one moves.
			for (String item : from.getSelection()) {
				to.add(item);
				from.remove(item);
			}
		});
	}

	private void createLabel(String text) {
		Label label = new Label(panel, SWT.NONE);
		label.setText(text != null ? text : ""); //$NON-NLS-1$
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.TOP, false, false));
	}

	private Text createText(Composite parent, String label, String initialValue, boolean allowEmpty) {
		final Text text = new Text(parent, SWT.BORDER | SWT.SINGLE);
		text.setText(initialValue != null ? initialValue : ""); //$NON-NLS-1$
		register(text, label);
		// The check trims the text, so a field that holds only blanks counts as empty.
		if (!allowEmpty)
			validators.add(() -> text.getText().trim().length() > 0);
		// The listener is added after setText, so filling in the initial value triggers no check.
		text.addModifyListener(e -> validateFields());
		return text;
	}

	private void register(Control control, String label) {
		control.setData(FIELD_NAME, label);
		controlList.add(control);
	}

	/**
	 * Lays the control out in the columns after the label.
	 */
	private GridData layout(Control control, int widthHint, int heightHint) {
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		// The label takes the first column, so the span is 1 with two columns and 2 with three
		// columns.
		gd.horizontalSpan = numColumns - 1;
		// A hint of 0 or less keeps the default size.
		if (widthHint > 0)
			gd.widthHint = widthHint;
		if (heightHint > 0)
			gd.heightHint = heightHint;
		control.setLayoutData(gd);
		return gd;
	}
}
