/*
 * Validates build directory strings and the $(...) macros inside them, raising EditCheckException
 * with a user-facing message on the first problem found, or for macros one exception listing all
 * of them. isValidBuildDir checks emptiness, the reserved build-directory macro and, for values
 * not starting with a macro, the full-path and root-path rules. buildDirContainsUndefinedMacros
 * scans a directory for macros and checks each one through isEnvVarDefined. That method accepts
 * predefined macros, then the object's own set variables, then optionally those of its ancestors.
 */
package com.elvilix.workflow.core.models;

import com.elvilix.core.exceptions.EditCheckException;
import com.elvilix.core.models.DataParent;
import com.elvilix.generated.EnvVar;
import com.elvilix.integration.OMMacroConstants;

import java.util.Vector;

public class EditCheckUtils extends com.elvilix.core.models.EditCheckUtils implements OMMacroConstants {

	public static void isValidBuildDir(Object obj, String property, String value) throws EditCheckException {
		try {
			// An empty or missing value is reported with the property text itself as the message.
			isNullOrEmpty(obj, property, value);
		} catch (EditCheckException e) {
			throwEditCheckException(obj, property, property);
		}

		String macroStr = null;
		if (value.indexOf("$(BUILD_DIRECTORY)") >= 0)
			macroStr = "$(BUILD_DIRECTORY)";

		if (macroStr != null)
			throwEditCheckException(obj, property, "The " + property + " cannot contain the reserved \"" + macroStr
					+ "\" MACRO. Please use a different name.");

		// A value that begins with a macro is only resolved later, so the path-shape checks cannot
		// judge it and are skipped.
		if (value.startsWith("$("))
			return;

		isFullPath(obj, property, value);

		isRootPath(obj, property, value);
	}

	public static void buildDirContainsUndefinedMacros(IBuildDirValidator obj, boolean inherited)
			throws EditCheckException {
		Vector undefinedMacros = new Vector();
		String text = "";
		String textCopy = obj.getBuildDir(false);
		int index = 0;
		isNullOrEmpty(obj, "Build Directory", textCopy);

		// Each pass cuts textCopy just after the macro it found, so the loop ends once no opener
		// remains; for "c:\$(Team)\$(X" it takes "$(Team)", leaves "\$(X", then takes the unclosed
		// "$(X" as undefined.
		while (true) {
			index = textCopy.indexOf("$(");
			if (index < 0)
				break;

			// closing parenthesis of this macro, not an earlier one in the path
			// (an opener that is never closed takes the rest of the path and is undefined)
			int endIndex = textCopy.indexOf(")", index);
			String macroStr = textCopy.substring(index, endIndex < 0 ? textCopy.length() : endIndex + 1);
			textCopy = textCopy.substring(index + macroStr.length());

			// Only closed macros on objects that carry environment variables are looked up; every
			// other macro is counted as undefined.
			if (obj instanceof IEnvVarWrapper && endIndex >= 0) {
				try {
					isEnvVarDefined((IEnvVarWrapper) obj, macroStr, inherited);
				} catch (EditCheckException e) {
					undefinedMacros.addElement(macroStr);
					text = text + macroStr + " ";
				}
			} else {
				undefinedMacros.addElement(macroStr);
				text = text + macroStr + " ";
			}
		}

		if (undefinedMacros.size() > 0)
			throwEditCheckException(undefinedMacros, "Undefined Macros",
					"The following macros are in the Build Directory and are not defined as Workflow Environment Variables: "
							+ text, -100);

	}

	public static void isEnvVarDefined(IEnvVarWrapper obj, String macro, boolean checkInherited)
			throws EditCheckException {

		// Assumes the environment variable key has a $() around it
		// (e.g. $(TeamPath))
		if (macro == null || macro.equals(""))
			return;

		// Predefined macros count as defined, except the reserved build-directory one, which falls
		// through to the variable lookup.
		for (int x = 0; x < ALL_MACROS.length; x++) {
			if (ALL_MACROS[x].equals("$(BUILD_DIRECTORY)"))
				continue;
			if (macro.equals(ALL_MACROS[x]))
				return;
		}

		boolean found = false;

		if (obj != null && obj.getEnvVars(false) != null)
			found = isEnvVarDefined(obj.getEnvVars(false), macro);

		// The inherited lookup walks up the DataParent chain until it reaches no parent or one
		// that is not a DataParent; the first ancestor wrapper with a match wins.
		if (!found && checkInherited) {
			Object parent = ((DataParent) obj).getParent();

			while (parent != null) {
				if (parent instanceof IEnvVarWrapper
						&& isEnvVarDefined(((IEnvVarWrapper) parent).getEnvVars(false), macro)) {
					found = true;
					break;
				}

				if (parent instanceof DataParent)
					parent = ((DataParent) parent).getParent();
				else
					parent = null;
			}
		}

		if (!found) {

			throwEditCheckException(obj, macro, "The " + macro + " environment variable is not defined.");
		}
	}

	// Only the searched key is stripped of $(), not the environment variable keys
	private static boolean isEnvVarDefined(EnvVar[] envvars, String key) {

		if (envvars == null || envvars.length <= 0) {
			return false;
		}

		for (int x = 0; x < envvars.length; x++) {
			// A match needs the key without $(), the type "Set" and a non-empty value; for
			// "$(TeamPath)" the variable key must be exactly "TeamPath".
			if (envvars[x].getKey().equals(cleanMacro(key)) && envvars[x].getType().equals("Set")
					&& envvars[x].getValue() != null && !envvars[x].getValue().equals(""))
				return true;
		}

		return false;
	}

	// Clean off $()
	private static String cleanMacro(String macroOld) {
		String macroNew = macroOld;
		// Each side is stripped on its own, so "TeamPath)" also becomes "TeamPath", and a string
		// with neither marker comes back unchanged.
		if (macroOld.startsWith("$("))
			macroNew = macroOld.substring("$(".length());

		if (macroNew.endsWith(")"))
			macroNew = macroNew.substring(0, macroNew.length() - ")".length());

		return macroNew;
	}

}
