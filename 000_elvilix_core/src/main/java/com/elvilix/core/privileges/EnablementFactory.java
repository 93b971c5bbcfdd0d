package com.elvilix.core.privileges;

import com.elvilix.core.SessionManager;
import com.elvilix.core.models.DataParent;

import java.util.Arrays;

/**
 * Answers the privilege attributes of model objects for action filters and editors.
 */
public class EnablementFactory {

	/**
	 * "canRead": the object's security label is among the user's read privileges; "canWrite": see canWrite(Object);
	 * any other attribute is asked of the object itself. The value is not compared.
	 */
	public static boolean testAttribute(Object target, String name, String value) {
		if (name.equalsIgnoreCase("canRead") && target instanceof IPrivilegeActionFilter) { //$NON-NLS-1$
			IPrivilegeActionFilter filter = (IPrivilegeActionFilter) target;
			try {
				Object[] labels = SessionManager.getSession().getOMServerInterface().getReadSecurity(filter.getObjectType());
				return labels != null && Arrays.asList(labels).contains(filter.getSecurityLabel());
			} catch (Exception e) {
				return false;
			}
		}
		if (name.equalsIgnoreCase("canWrite")) //$NON-NLS-1$
			return canWrite(target);
		if (target instanceof ICanWriteActionFilter)
			return ((ICanWriteActionFilter) target).testAttribute(name, value);
		return true;
	}

	/**
	 * Asks the object, or its nearest parent, that can answer; false if none can.
	 */
	public static boolean canWrite(Object obj) {
		while (obj != null) {
			if (obj instanceof ICanWriteActionFilter)
				return ((ICanWriteActionFilter) obj).canWrite();
			obj = obj instanceof DataParent ? ((DataParent) obj).getParent() : null;
		}
		return false;
	}
}
