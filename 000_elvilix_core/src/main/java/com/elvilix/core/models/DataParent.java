package com.elvilix.core.models;

import com.elvilix.core.events.IModelChangeProvider;
import com.elvilix.core.events.IModelChangedEvent;
import com.elvilix.core.events.IModelChangedListener;
import com.elvilix.core.events.ModelChangedEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.PlatformObject;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

/**
 * A node of the model tree with a name, a parent and ordered children. The constructor does not add the node to its
 * parent. Model changes go to the listeners of this node and then to those of its parents.
 */
public class DataParent extends PlatformObject implements DataObject, IModelChangeProvider {

	protected DataParent parent;
	protected List<Object> children;
	private String name;
	private boolean modelInitialized;
	private ListenerList<IModelChangedListener> listeners = new ListenerList<IModelChangedListener>();

	public DataParent(DataParent parent, String name) {
		this.parent = parent;
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public Object getParent() {
		return parent;
	}

	/**
	 * Builds the model below this node once (see init()).
	 */
	public void initModel() {
		if (!modelInitialized) {
			modelInitialized = true;
			init();
		}
	}

	protected void init() {
	}

	public Object[] getChildren() {
		if (children == null)
			return new Object[0];
		return children.toArray(new Object[children.size()]);
	}

	public List<Object> getChildrenAsList() {
		return children;
	}

	public int childCount() {
		return children == null ? 0 : children.size();
	}

	public boolean hasChild(Object child) {
		return children != null && children.contains(child);
	}

	public Object getLastChild() {
		if (children == null || children.isEmpty())
			return null;
		return children.get(children.size() - 1);
	}

	public DataObject getChildNamed(String name) {
		if (children == null)
			return null;
		for (int i = 0; i < children.size(); i++) {
			Object child = children.get(i);
			if (child instanceof DataObject && name.equals(((DataObject) child).getName()))
				return (DataObject) child;
		}
		return null;
	}

	public int getChildPosition(DataObject child) {
		return children == null ? -1 : children.indexOf(child);
	}

	public void addChild(Object child) {
		if (children == null)
			children = new ArrayList<Object>();
		children.add(child);
		fireModelChanged(new ModelChangedEvent(this, 1, new Object[] { child }, null));
	}

	public void addChildren(Object[] newChildren) {
		if (children == null)
			children = new ArrayList<Object>();
		Collections.addAll(children, newChildren);
		fireModelChanged(new ModelChangedEvent(this, 1, newChildren, null));
	}

	public void removeChild(Object child) {
		if (children != null && children.remove(child))
			fireModelChanged(new ModelChangedEvent(this, 2, new Object[] { child }, null));
	}

	public void removeAllChildren() {
		if (children == null || children.isEmpty())
			return;
		Object[] removed = getChildren();
		children.clear();
		fireModelChanged(new ModelChangedEvent(this, 2, removed, null));
	}

	/**
	 * Moves the child one place towards the first.
	 */
	public void upChild(DataObject child) {
		int i = getChildPosition(child);
		if (i > 0)
			Collections.swap(children, i, i - 1);
	}

	/**
	 * Moves the child one place towards the last.
	 */
	public void downChild(DataObject child) {
		int i = getChildPosition(child);
		if (i >= 0 && i < children.size() - 1)
			Collections.swap(children, i, i + 1);
	}

	/**
	 * The names from the root down to this node, e.g. "/root/Private Workflows/a/b".
	 */
	public String getParentPath() {
		return (parent != null ? parent.getParentPath() : "") + "/" + getName(); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public void addModelChangedListener(IModelChangedListener listener) {
		listeners.add(listener);
	}

	public void removeModelChangedListener(IModelChangedListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Fires an event with this node as change provider and source as the changed object.
	 */
	public void fireModelObjectChanged(Object source, int changeType, String property, Object oldValue, Object newValue) {
		fireModelChanged(new ModelChangedEvent(this, changeType, new Object[] { source }, property));
	}

	/**
	 * Notifies the listeners in the workbench's UI thread: the model also changes in jobs, and its listeners are views
	 * and editors.
	 */
	public void fireModelChanged(final IModelChangedEvent event) {
		if (Display.getCurrent() == null && PlatformUI.isWorkbenchRunning()) {
			PlatformUI.getWorkbench().getDisplay().syncExec(() -> fireModelChanged(event));
			return;
		}
		for (IModelChangedListener listener : listeners)
			listener.modelChanged(event);
		if (parent != null)
			parent.fireModelChanged(event);
	}
}
