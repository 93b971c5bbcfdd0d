/*
 * Labels viewer elements through the adapter framework: every text and image is asked of the
 * adapter found for the element, with plain fallbacks when there is none. Images are created once
 * per descriptor and kept until dispose(), which must run to free them.
 */
package com.elvilix.core.ui;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.model.IWorkbenchAdapter;

/**
 * Labels, images and columns through the adapter registered for ITableWorkbenchAdapter. The factory may answer a plain
 * IWorkbenchAdapter there; such elements show their label in the first column only.
 */
public class OMLabelProvider extends LabelProvider implements ITableLabelProvider {

	/**
	 * Relies on descriptor equality, so equal descriptors share one Image.
	 */
	private Map<ImageDescriptor, Image> images = new HashMap<ImageDescriptor, Image>();

	public String getText(Object element) {
		IWorkbenchAdapter adapter = getAdapter(element);
		// With no adapter, LabelProvider's default text is used.
		return adapter != null ? adapter.getLabel(element) : super.getText(element);
	}

	public Image getImage(Object element) {
		IWorkbenchAdapter adapter = getAdapter(element);
		return adapter != null ? getImage(adapter.getImageDescriptor(element)) : null;
	}

	public String getColumnText(Object element, int columnIndex) {
		IWorkbenchAdapter adapter = getAdapter(element);
		if (adapter instanceof ITableWorkbenchAdapter)
			return ((ITableWorkbenchAdapter) adapter).getLabel(element, columnIndex);
		return columnIndex == 0 ? getText(element) : ""; //$NON-NLS-1$
	}

	public Image getColumnImage(Object element, int columnIndex) {
		IWorkbenchAdapter adapter = getAdapter(element);
		if (adapter instanceof ITableWorkbenchAdapter)
			return getImage(((ITableWorkbenchAdapter) adapter).getImageDescriptor(element, columnIndex));
		return columnIndex == 0 ? getImage(element) : null;
	}

	public void dispose() {
		// Images made from descriptors are owned here and must be disposed explicitly; the map is
		// then emptied, so a later call creates them again.
		for (Image image : images.values())
			image.dispose();
		images.clear();
		super.dispose();
	}

	private Image getImage(ImageDescriptor descriptor) {
		// A null descriptor gives no image rather than an error.
		if (descriptor == null)
			return null;
		Image image = images.get(descriptor);
		if (image == null) {
			image = descriptor.createImage();
			images.put(descriptor, image);
		}
		return image;
	}

	private IWorkbenchAdapter getAdapter(Object element) {
		// the name-keyed lookup does not insist on the type of the answer
		Object adapter = Platform.getAdapterManager().loadAdapter(element, ITableWorkbenchAdapter.class.getName());
		return adapter instanceof IWorkbenchAdapter ? (IWorkbenchAdapter) adapter : null;
	}
}
