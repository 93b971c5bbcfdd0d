/*
 * Adapts workflow model objects to workbench adapters that give tree and table viewers their
 * labels, icons, parents and children. Seven stateless adapters are built once as fields.
 * getAdapter chooses one by testing the requested adapter type and then the object's runtime class
 * in a fixed order. The table adapters fill per-column text and images. Only the
 * environment-variable adapter can read and write a cell by property name; the others report every
 * cell as read-only.
 */
package com.elvilix.workflow.ui;

import com.elvilix.core.IImageKeys;
import com.elvilix.core.SessionManager;
import com.elvilix.core.exceptions.EditCheckException;
import com.elvilix.core.models.DataObject;
import com.elvilix.core.models.DataParent;
import com.elvilix.core.ui.ITableWorkbenchAdapter;
import com.elvilix.generated.ActivityDescriptor;
import com.elvilix.generated.EnvVar;
import com.elvilix.workflow.core.IWorkflowConstants;
import com.elvilix.workflow.core.models.MachineInfoWrapper;
import com.elvilix.workflow.core.models.TaskDependencyWrapper;
import com.elvilix.workflow.core.models.TaskListWrapper;
import com.elvilix.workflow.core.models.TaskWrapper;

import java.util.Arrays;

import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.model.IWorkbenchAdapter;

public class AdapterFactory implements IAdapterFactory,
    IImageKeys, IWorkflowConstants {

  private Display display;

  /**
   * Folder-like nodes: parent, label and children come straight from the DataParent, and the icon
   * depends on the name.
   */
  private IWorkbenchAdapter dataParentAdapter = new IWorkbenchAdapter() {

    @Override
    public Object getParent(Object object) {
      return ((DataParent) object).getParent();
    }

    @Override
    public String getLabel(Object object) {
      return ((DataParent) object).getName();
    }

    @Override
    public ImageDescriptor getImageDescriptor(Object object) {
      // The prefix test is case-sensitive. "Public Workflows" gets the public icon and "Private
      // Jobs" the private one. Any other name, including "public x", falls through to the
      // workbench's shared folder icon.
      if(((DataParent) object).getName().startsWith("Public"))
        return SessionManager.getImageDescriptor("workflows_public.png");
      else if(((DataParent) object).getName().startsWith("Private"))
        return SessionManager.getImageDescriptor("workflows_private.png");
      return PlatformUI.getWorkbench().getSharedImages()
      .getImageDescriptor(ISharedImages.IMG_OBJ_FOLDER);
    }

    @Override
    public Object[] getChildren(Object object) {
      return ((DataParent) object).getChildren();
    }

  };

  /**
   * Serves task lists in both tree and table form. Column 0 shows only an icon, and columns 1 to 4
   * show name, owner, last build date and clean build number.
   */
  private ITableWorkbenchAdapter taskListAdapter = new ITableWorkbenchAdapter() {
    @Override
    public Object getParent(Object object) {
      return ((TaskListWrapper) object).getParent();
    }

    @Override
    public String getLabel(Object object) {
      // Also accepts a plain DataParent. Only a TaskListWrapper gets its short name; anything else
      // shows its full name.
      if(object instanceof TaskListWrapper)
        return ((TaskListWrapper) object).getNameOnly();
      else
        return ((DataParent) object).getName();
    }

    @Override
    public ImageDescriptor getImageDescriptor(Object object) {
      // The substring match is case-sensitive. For example, a name containing "deploy services/"
      // gets the loop icon, while "Deploy Services/" gets the plain workflow icon.
      if(((DataParent) object).getName().contains("deploy services/"))
        return SessionManager.getImageDescriptor("dep_loop.gif");
      return SessionManager.getImageDescriptor("workflow.png");
    }

    @Override
    public Object[] getChildren(Object object) {
      return ((TaskListWrapper) object).getChildren();
    }

    @Override
    public String getLabel(Object object, int colIndex) {
      // Defaults to empty, so a column past 4, or a task list that is null, leaves the cell blank
      // rather than null.
      String result = "";
      switch(colIndex) {
      // Column 0 returns text early because that column carries only the public/private icon from
      // the two-argument getImageDescriptor.
      case 0:
        return "";
      case 1:
        result = ((TaskListWrapper) object).getName();
        break;
      case 2:
        // Owner, date and build number all come from the inner task list. Each of them is guarded
        // because a wrapper may have none.
        if(((TaskListWrapper) object).getTaskList() != null)
          result = ((TaskListWrapper) object).getTaskList().getOwner();
        break;
      case 3:
        if(((TaskListWrapper) object).getTaskList() != null)
          result = ((TaskListWrapper) object).getTaskList()
          .getFormattedLastBuildDate();
        break;
      case 4:
        if(((TaskListWrapper) object).getTaskList() != null)
          result = ((TaskListWrapper) object).getTaskList()
          .getCleanLastBuildNumber();
      }

      return result;
    }

    @Override
    public ImageDescriptor getImageDescriptor(Object object, int colIndex) {
      // Only column 0 is given an image. A wrapper with no task list shows the public icon, the
      // same as a public list.
      switch(colIndex) {
      case 0:
        ImageDescriptor imgDesc = null;
        if(((TaskListWrapper) object).getTaskList() == null)
          imgDesc = SessionManager.getImageDescriptor("workflows_public.png");
        else if(((TaskListWrapper) object).getTaskList().isPublic()) {
          imgDesc = SessionManager.getImageDescriptor("workflows_public.png");
        } else {
          imgDesc = SessionManager.getImageDescriptor("workflows_private.png");
        }
        return imgDesc;
      }
      return null;
    }

    // Cells are read-only: nothing can be modified, no value is read back, and modify ignores its
    // input.
    @Override
    public boolean canModify(Object element, String property) {
      return false;
    }

    @Override
    public Object getValue(Object element, String property) {
      return null;
    }

    @Override
    public void modify(Object element, String property, Object value) {}

  };

  /**
   * Tasks use the plain activity icon, unless the task's adapter name marks it as a deploy
   * service.
   */
  private IWorkbenchAdapter taskAdapter = new IWorkbenchAdapter() {

    @Override
    public Object getParent(Object object) {
      return ((TaskWrapper) object).getParent();
    }

    public String getLabel(Object object) {
      return ((TaskWrapper) object).getName();
    }

    @Override
    public ImageDescriptor getImageDescriptor(Object object) {
      if(object instanceof TaskWrapper) {
        try {
          TaskWrapper tw = (TaskWrapper) object;
          // The comparison ignores case, so "deploy service" matches too. An EditCheckException
          // from getAdapter(false) is swallowed, and the task falls back to activity.png.
          if(tw.getAdapter(false) != null) {
            if(tw.getAdapter(false).equalsIgnoreCase("Deploy Service"))
              return SessionManager.getImageDescriptor("dep_loop.gif");
          }
        } catch(EditCheckException e) {
          // Do nothing
        }
      }
      return SessionManager.getImageDescriptor("activity.png");
    }

    @Override
    public Object[] getChildren(Object object) {
      return ((TaskWrapper) object).getChildren();
    }

  };

  /**
   * Activity descriptors are leaves: the parent is the empty string rather than null, there are no
   * children, and they show the shared folder icon.
   */
  private IWorkbenchAdapter activityDescAdapter = new IWorkbenchAdapter() {

    @Override
    public Object getParent(Object object) {
      return "";
    }

    @Override
    public String getLabel(Object object) {
      return ((ActivityDescriptor) object).getName();
    }

    @Override
    public ImageDescriptor getImageDescriptor(Object object) {
      return PlatformUI.getWorkbench().getSharedImages()
      .getImageDescriptor(ISharedImages.IMG_OBJ_FOLDER);
    }

    @Override
    public Object[] getChildren(Object object) {
      return new DataObject[0];
    }

  };

  /**
   * Environment variables appear as three columns: type, key and value. Cells can be read and
   * written through localized header names.
   */
  private ITableWorkbenchAdapter envVarAdapter = new ITableWorkbenchAdapter() {

    @Override
    public Object getParent(Object object) {
      return "";
    }

    @Override
    public String getLabel(Object object) {
      // Key and value are joined with no separator; for example, key "PATH" and value "/bin" give
      // "PATH/bin".
      return ((EnvVar) object).getKey() + ((EnvVar) object).getValue();
    }

    @Override
    public String getLabel(Object object, int colIndex) {
      String result = "";
      switch(colIndex) {
      case 0:
        result = ((EnvVar) object).getType();
        break;
      case 1:
        result = ((EnvVar) object).getKey();
        break;
      case 2:
        result = ((EnvVar) object).getValue();
      }

      return result;
    }

    @Override
    public boolean canModify(Object element, String property) {
      return false;
    }

    @Override
    public Object getValue(Object element, String property) {
      // The property is matched against the localized headers, and its position becomes the column
      // index. For example, a property equal to ENVVAR_KEY_HEADER gives index 1, which returns the
      // key. Any text that matches no header gives null.
      String[] ENVVAR_COL_NAMES = { WorkflowMessages.ENVVAR_TYPE_HEADER,
          WorkflowMessages.ENVVAR_KEY_HEADER,
          WorkflowMessages.ENVVAR_VALUE_HEADER };
      // indexOf uses equals, so the property must match the header text exactly, case included.
      int colIndex = Arrays.asList(ENVVAR_COL_NAMES).indexOf(property);
      if(colIndex == -1) return null;
      return getLabel(element, colIndex);
    }

    @Override
    public void modify(Object element, String property, Object value) {
      // Uses the same header-to-index mapping as getValue. An unknown property is ignored, and
      // value must be a String or the cast throws ClassCastException.
      String[] ENVVAR_COL_NAMES = { WorkflowMessages.ENVVAR_TYPE_HEADER,
          WorkflowMessages.ENVVAR_KEY_HEADER,
          WorkflowMessages.ENVVAR_VALUE_HEADER };
      int colIndex = Arrays.asList(ENVVAR_COL_NAMES).indexOf(property);
      if(colIndex == -1) return;

      switch(colIndex) {
      case 0:
        ((EnvVar) element).setType((String) value);
        break;
      case 1:
        ((EnvVar) element).setKey((String) value);
        break;
      case 2:
        ((EnvVar) element).setValue((String) value);
      }
    }

    @Override
    public ImageDescriptor getImageDescriptor(Object object) {
      return null;
    }

    @Override
    public ImageDescriptor getImageDescriptor(Object object, int colIndex) {
      // Only column 0 gets an icon, chosen by an exact, case-sensitive match on "Set", "Unset" or
      // "Run". Any other type gets no image.
      if(colIndex == 0) {
        if(((EnvVar) object).getType().equals("Set"))
          return SessionManager.getImageDescriptor("set_env_var.png");
        else if(((EnvVar) object).getType().equals("Unset"))
          return SessionManager.getImageDescriptor("unset_env_var.png");
        else if(((EnvVar) object).getType().equals("Run"))
          return SessionManager.getImageDescriptor("run_env_var.png");
      }
      return null;
    }

    @Override
    public Object[] getChildren(Object object) {
      return new DataObject[0];
    }

  };

  /**
   * Machines show their name and machine icon only in column 1; every other column is blank and
   * has no image.
   */
  private ITableWorkbenchAdapter machineInfoAdapter = new ITableWorkbenchAdapter() {

    @Override
    public Object getParent(Object object) {
      return ((MachineInfoWrapper) object).getParent();
    }

    @Override
    public String getLabel(Object object) {
      return ((MachineInfoWrapper) object).getName();
    }

    @Override
    public String getLabel(Object object, int colIndex) {
      String result = "";
      switch(colIndex) {
      case 1:
        result = ((MachineInfoWrapper) object).getName();
        break;
      }

      return result;
    }

    @Override
    public boolean canModify(Object element, String property) {
      return false;
    }

    @Override
    public Object getValue(Object element, String property) {
      return null;
    }

    @Override
    public void modify(Object element, String property, Object value) {}

    @Override
    public ImageDescriptor getImageDescriptor(Object object) {
      return SessionManager.getImageDescriptor("machine.png");
    }

    @Override
    public ImageDescriptor getImageDescriptor(Object object, int colIndex) {
      if(colIndex == 1)
        return SessionManager.getImageDescriptor("machine.png");
      return null;
    }

    @Override
    public Object[] getChildren(Object object) {
      return ((MachineInfoWrapper) object).getChildren();
    }
  };

  /**
   * Dependencies show machine, activity and result in columns 0 to 2. They have no icons and
   * cannot be edited.
   */
  private ITableWorkbenchAdapter taskDepAdapter = new ITableWorkbenchAdapter() {

    @Override
    public Object getParent(Object object) {
      return ((TaskDependencyWrapper) object).getParent();
    }

    @Override
    public String getLabel(Object object) {
      return ((TaskDependencyWrapper) object).getName();
    }

    @Override
    public String getLabel(Object object, int colIndex) {
      String result = "";
      switch(colIndex) {
      case 0:
        result = ((TaskDependencyWrapper) object).getMachine();
        break;
      case 1:
        result = ((TaskDependencyWrapper) object).getActivity();
        break;
      case 2:
        result = ((TaskDependencyWrapper) object).getResult();
        break;
      }

      return result;
    }

    @Override
    public boolean canModify(Object element, String property) {
      return false;
    }

    @Override
    public Object getValue(Object element, String property) {
      return null;
    }

    @Override
    public void modify(Object element, String property, Object value) {}

    @Override
    public ImageDescriptor getImageDescriptor(Object object) {
      return null;
    }

    @Override
    public ImageDescriptor getImageDescriptor(Object object, int colIndex) {
      return null;
    }

    @Override
    public Object[] getChildren(Object object) {
      return ((TaskDependencyWrapper) object).getChildren();
    }

  };

  /**
   * Every branch requires ITableWorkbenchAdapter as the adapter type. The order of the instanceof
   * checks matters: an object matching an earlier wrapper type gets that adapter even if it is
   * also a DataParent, because DataParent is tested last.
   */
  @Override
  public Object getAdapter(Object adaptableObject, @SuppressWarnings("rawtypes") Class adapterType) {
    if(adapterType == ITableWorkbenchAdapter.class
        && adaptableObject instanceof TaskListWrapper) return taskListAdapter;
    else if(adapterType == ITableWorkbenchAdapter.class
        && adaptableObject instanceof MachineInfoWrapper) return machineInfoAdapter;
    else if(adapterType == ITableWorkbenchAdapter.class
        && adaptableObject instanceof TaskWrapper) return taskAdapter;
    else if(adapterType == ITableWorkbenchAdapter.class
        && adaptableObject instanceof TaskDependencyWrapper) return taskDepAdapter;
    else if(adapterType == ITableWorkbenchAdapter.class
        && adaptableObject instanceof EnvVar) return envVarAdapter;
    else if(adapterType == ITableWorkbenchAdapter.class
        && adaptableObject instanceof ActivityDescriptor) return activityDescAdapter;
    else if(adapterType == ITableWorkbenchAdapter.class
        && adaptableObject instanceof DataParent) return dataParentAdapter;

    // Any other pairing of type and object yields null, meaning no adapter.
    return null;
  }

  @SuppressWarnings("rawtypes")
  @Override
  public Class[] getAdapterList() {
    // The adapter type this factory declares to the adapter manager.
    return new Class[] { IWorkbenchAdapter.class };
  }
}
