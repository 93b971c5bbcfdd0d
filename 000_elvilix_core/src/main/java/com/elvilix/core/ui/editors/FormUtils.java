/*
 * Builds the controls of editor form pages through the toolkit and gives each control layout data
 * with setLayoutData, which reads the parent's layout at that moment. A parent must therefore have
 * its layout set before children are added to it, or the children fall back to GridData.
 * createLayout picks the layout type of new composites and sections the same way. getColumns reads
 * the parent's column count so that label-plus-value rows fill the rest of the row.
 */
package com.elvilix.core.ui.editors;

import com.elvilix.core.ui.OMFormToolkit;
import com.elvilix.core.ui.controls.FormEntry;
import com.elvilix.core.ui.controls.FormLabel;
import com.elvilix.core.ui.controls.OMCombo;
import com.elvilix.core.ui.controls.OMLabel;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.SectionPart;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.forms.widgets.TableWrapData;
import org.eclipse.ui.forms.widgets.TableWrapLayout;

/**
 * Builds the widgets of the form parts. New widgets follow the layout of their parent: TableWrapData (and
 * TableWrapLayout for new composites) in a TableWrapLayout, GridData (and GridLayout) otherwise. A span is a number of
 * the parent's columns.
 */
public class FormUtils {

	/**
	 * A section; answers its client composite.
	 */
	public static Composite createSection(IManagedForm managedForm, OMFormToolkit toolkit, Composite parent,
			String title, String description, int numColumns) {
		// The plain variant is a title bar only, and it is not added to the managed form as a
		// part.
		return createSection(managedForm, toolkit, parent, title, description, numColumns, Section.TITLE_BAR);
	}

	/**
	 * A section that the user can collapse; answers its client composite.
	 */
	public static Composite createExpandableSection(IManagedForm managedForm, OMFormToolkit toolkit, Composite parent,
			String title, String description, int numColumns) {
		Composite client = createSection(managedForm, toolkit, parent, title, description, numColumns,
				Section.TITLE_BAR | Section.TWISTIE | Section.EXPANDED);
		// The client's parent is the section, because the client was created inside it. Wrapping
		// the section in a SectionPart registers it with the managed form, and only the expandable
		// variant does this.
		managedForm.addPart(new SectionPart((Section) client.getParent()));
		return client;
	}

	private static Composite createSection(IManagedForm managedForm, OMFormToolkit toolkit, Composite parent,
			String title, String description, int numColumns, int style) {
		// A null or empty description leaves out the DESCRIPTION style, so no empty description
		// line is reserved.
		boolean hasDescription = description != null && description.length() > 0;
		Section section = toolkit.createSection(parent, hasDescription ? style | Section.DESCRIPTION : style);
		section.setText(title);
		if (hasDescription)
			section.setDescription(description);
		// The section itself always takes one column of the outer layout and grabs the width.
		setLayoutData(section, 1, true, 0);
		Composite client = toolkit.createComposite(section);
		// The layout type follows the outer parent, not the section. nested is false, so the
		// client keeps the default margins inside the section.
		client.setLayout(createLayout(parent, numColumns, false));
		section.setClient(client);
		return client;
	}

	/**
	 * A composite of numColumns columns; fill makes it take the width it is given.
	 */
	public static Composite createComposite(Composite parent, OMFormToolkit toolkit, int numColumns,
			int horizontalSpan, boolean fill) {
		Composite composite = toolkit.createComposite(parent);
		// nested is true, so the margins are zeroed and the composite's controls line up with its
		// siblings in the parent.
		composite.setLayout(createLayout(parent, numColumns, true));
		setLayoutData(composite, horizontalSpan, fill, 0);
		return composite;
	}

	public static Button createButton(OMFormToolkit toolkit, Composite parent, String text, int style, int span) {
		Button button = toolkit.createButton(parent, text, style);
		setLayoutData(button, span, true, 0);
		return button;
	}

	public static Label createSpacer(OMFormToolkit toolkit, Composite parent, int span) {
		// An empty label that does not fill, used only to take up span columns.
		Label spacer = toolkit.createLabel(parent, ""); //$NON-NLS-1$
		setLayoutData(spacer, span, false, 0);
		return spacer;
	}

	/**
	 * A label and a one-line text over the rest of the row.
	 */
	public static FormEntry createFormEntry(Composite parent, OMFormToolkit toolkit, String label,
			boolean linkLabel) {
		// A one-line text with no height hint and no button.
		return createFormEntry(parent, toolkit, label, SWT.SINGLE, 0, null);
	}

	public static FormEntry createFormEntryMulti(Composite parent, OMFormToolkit toolkit, String label,
			boolean linkLabel, int heightHint) {
		// A multi-line, wrapping, vertically scrolling text whose height is set by heightHint when
		// it is above zero.
		return createFormEntry(parent, toolkit, label, SWT.MULTI | SWT.WRAP | SWT.V_SCROLL, heightHint, null);
	}

	/**
	 * A label, a one-line text and a button at the end of the row.
	 */
	public static FormEntry createFormEntryWithButton(Composite parent, OMFormToolkit toolkit, String label,
			boolean linkLabel, String buttonText) {
		return createFormEntry(parent, toolkit, label, SWT.SINGLE, 0, buttonText);
	}

	private static FormEntry createFormEntry(Composite parent, OMFormToolkit toolkit, String labelText, int style,
			int heightHint, String buttonText) {
		int columns = getColumns(parent);
		Label label = toolkit.createLabel(parent, labelText);
		setLayoutData(label, 1, false, 0);
		Text text = toolkit.createText(parent, "", style | SWT.BORDER); //$NON-NLS-1$
		// The text takes what the label and the optional button leave. In a 3-column parent it
		// spans 3-1=2 columns, or 3-2=1 with a button. In a 1-column parent, max keeps the span at
		// 1, and the text falls onto its own row.
		setLayoutData(text, Math.max(1, columns - (buttonText != null ? 2 : 1)), true, heightHint);
		Button button = null;
		if (buttonText != null) {
			button = toolkit.createButton(parent, buttonText, SWT.PUSH);
			setLayoutData(button, 1, false, 0);
		}
		// button stays null when buttonText is null.
		return new FormEntry(label, text, button);
	}

	/**
	 * A caption and a value over the rest of the row.
	 */
	public static FormLabel createFormLabel(Composite parent, OMFormToolkit toolkit, String label, String value) {
		setLayoutData(toolkit.createLabel(parent, label), 1, false, 0);
		Label valueLabel = toolkit.createLabel(parent, value);
		// The value spans the columns after the caption. For example, 4 columns give a span of 3,
		// and 1 column gives a span of 1.
		setLayoutData(valueLabel, Math.max(1, getColumns(parent) - 1), true, 0);
		return new FormLabel(valueLabel);
	}

	public static OMCombo createOMCombo(Composite parent, OMFormToolkit toolkit, int span, boolean editable) {
		// An editable combo uses DROP_DOWN, so the user can type. Otherwise it is READ_ONLY and
		// only the listed items can be picked.
		Combo combo = new Combo(parent, editable ? SWT.DROP_DOWN : SWT.READ_ONLY);
		// The combo is made directly with SWT, so it is adapted to take the form's look; focus is
		// tracked and keyboard tracking is off.
		toolkit.adapt(combo, true, false);
		setLayoutData(combo, span, true, 0);
		return new OMCombo(combo);
	}

	public static OMLabel createOMLabel(Composite parent, OMFormToolkit toolkit, int span, boolean bold,
			boolean hyperlink) {
		OMLabel label = new OMLabel(parent, SWT.NONE, hyperlink);
		toolkit.adapt(label);
		if (bold)
			label.setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT));
		setLayoutData(label, span, true, 0);
		return label;
	}

	/**
	 * A table viewer in one column; withColumns creates the named columns, sized by weight.
	 */
	public static TableViewer createTableViewer(Composite parent, OMFormToolkit toolkit, String[] columnNames,
			int[] columnWeights, int heightHint, boolean withColumns) {
		Table table = toolkit.createTable(parent, SWT.MULTI | SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL
				| SWT.BORDER);
		// A plain table viewer always spans one column.
		initTable(table, 1, columnNames, columnWeights, heightHint, withColumns);
		return new TableViewer(table);
	}

	/**
	 * A check box table viewer; without withColumns the caller makes the columns.
	 */
	public static CheckboxTableViewer createCheckboxTableViewer(Composite parent, OMFormToolkit toolkit, int span,
			String[] columnNames, int[] columnWeights, int heightHint, int style, boolean withColumns) {
		// newCheckList creates a table with a check box in each row; style adds caller flags such
		// as MULTI.
		CheckboxTableViewer viewer = CheckboxTableViewer.newCheckList(parent, SWT.FULL_SELECTION | SWT.BORDER
				| style);
		toolkit.adapt(viewer.getTable(), false, false);
		initTable(viewer.getTable(), span, columnNames, columnWeights, heightHint, withColumns);
		return viewer;
	}

	private static void initTable(Table table, int span, String[] columnNames, int[] columnWeights, int heightHint,
			boolean withColumns) {
		setLayoutData(table, span, true, heightHint);
		if (withColumns)
			addColumns(table, columnNames, columnWeights);
	}

	/**
	 * Adds the named columns, sized by their weights, and shows the header and the lines.
	 */
	public static void addColumns(Table table, String[] columnNames, int[] columnWeights) {
		TableLayout layout = new TableLayout();
		// columnWeights needs at least as many entries as columnNames. Weights are relative:
		// weights 1 and 3 give the columns a quarter and three quarters of the width.
		for (int i = 0; i < columnNames.length; i++) {
			new TableColumn(table, SWT.LEFT).setText(columnNames[i]);
			layout.addColumnData(new ColumnWeightData(columnWeights[i]));
		}
		// The TableLayout sizes the columns from their weights whenever the table is laid out.
		table.setLayout(layout);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
	}

	private static int getColumns(Composite parent) {
		Layout layout = parent.getLayout();
		if (layout instanceof GridLayout)
			return ((GridLayout) layout).numColumns;
		if (layout instanceof TableWrapLayout)
			return ((TableWrapLayout) layout).numColumns;
		// A parent with any other layout, or none, counts as one column.
		return 1;
	}

	private static Layout createLayout(Composite parent, int numColumns, boolean nested) {
		// The parent's layout decides the type, so a composite inside a TableWrapLayout wraps its
		// text the same way as its parent.
		if (parent.getLayout() instanceof TableWrapLayout) {
			TableWrapLayout layout = new TableWrapLayout();
			layout.numColumns = numColumns;
			if (nested)
				layout.leftMargin = layout.rightMargin = layout.topMargin = layout.bottomMargin = 0;
			return layout;
		}
		// Columns are not forced to equal width.
		GridLayout layout = new GridLayout(numColumns, false);
		if (nested)
			layout.marginWidth = layout.marginHeight = 0;
		return layout;
	}

	static void setLayoutData(Control control, int span, boolean fill, int heightHint) {
		if (control.getParent().getLayout() instanceof TableWrapLayout) {
			// FILL_GRAB stretches the control and takes the spare width, while LEFT keeps its
			// preferred width. The control spans one row and span columns.
			TableWrapData td = new TableWrapData(fill ? TableWrapData.FILL_GRAB : TableWrapData.LEFT,
					TableWrapData.MIDDLE, 1, span);
			// A hint of zero or less leaves the height to the control's own preferred size.
			if (heightHint > 0)
				td.heightHint = heightHint;
			control.setLayoutData(td);
		} else {
			// Without fill, the control is only centred vertically. FILL_HORIZONTAL both fills and
			// grabs the horizontal space.
			GridData gd = new GridData(fill ? GridData.FILL_HORIZONTAL : GridData.VERTICAL_ALIGN_CENTER);
			gd.horizontalSpan = span;
			if (heightHint > 0)
				gd.heightHint = heightHint;
			control.setLayoutData(gd);
		}
	}
}
