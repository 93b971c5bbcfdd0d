package com.elvilix.product;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.adaptor.EclipseStarter;

/**
 * Starts the Equinox framework with every bundle of the plugins folder beside this jar, runs the product's
 * application and exits when the workbench closes.
 */
public class Launcher {

	private static final String[][] START_FLAGS = { { "org.apache.felix.scr-", "@2:start" }, //$NON-NLS-1$ //$NON-NLS-2$
			{ "org.eclipse.equinox.common-", "@2:start" }, { "org.eclipse.equinox.event-", "@2:start" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			{ "org.eclipse.core.runtime-", "@start" } }; //$NON-NLS-1$ //$NON-NLS-2$

	public static void main(String[] args) throws Exception {
		File home = new File(Launcher.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile();
		String[] jars = new File(home, "plugins").list(); //$NON-NLS-1$
		Arrays.sort(jars);
		StringBuilder bundles = new StringBuilder();
		for (String jar : jars) {
			if (bundles.length() > 0)
				bundles.append(',');
			bundles.append("reference:file:plugins/").append(jar); //$NON-NLS-1$
			for (String[] flag : START_FLAGS) {
				if (jar.startsWith(flag[0]))
					bundles.append(flag[1]);
			}
		}
		Map<String, String> props = new HashMap<String, String>();
		props.put("osgi.bundles", bundles.toString()); //$NON-NLS-1$
		props.put("osgi.bundles.defaultStartLevel", "4"); //$NON-NLS-1$ //$NON-NLS-2$
		props.put("osgi.install.area", home.toURI().toString()); //$NON-NLS-1$
		props.put("osgi.configuration.area", new File(home, "configuration").toURI().toString()); //$NON-NLS-1$ //$NON-NLS-2$
		props.put("osgi.noShutdown", "false"); //$NON-NLS-1$ //$NON-NLS-2$
		props.put("osgi.clean", "true"); //$NON-NLS-1$ //$NON-NLS-2$
		props.put("eclipse.noRegistryCache", "true"); //$NON-NLS-1$ //$NON-NLS-2$
		props.put("eclipse.application", "com.elvilix.core.application"); //$NON-NLS-1$ //$NON-NLS-2$
		props.put("eclipse.ignoreApp", "false"); //$NON-NLS-1$ //$NON-NLS-2$
		EclipseStarter.setInitialProperties(props);
		if (!Arrays.asList(args).contains("-data")) { //$NON-NLS-1$
			String[] withData = Arrays.copyOf(args, args.length + 2);
			withData[args.length] = "-data"; //$NON-NLS-1$
			withData[args.length + 1] = new File(home, "workspace").getAbsolutePath(); //$NON-NLS-1$
			args = withData;
		}
		EclipseStarter.run(args, null);
		EclipseStarter.shutdown();
		System.exit(0);
	}
}
