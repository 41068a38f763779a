/*
 * Starts an application client from an EAR file by loading a client class reflectively and calling
 * its launch method. Main checks for at least two arguments, loads the property file, copies any
 * extra arguments, creates the client and invokes launch; each failure prints a stack trace and
 * returns.
 */
package com.ibm.websphere.samples.j2eeappclients.launchapi;

import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.util.Properties;

public class LaunchAPIMain {

	public static void main(String[] argv) {

		if (argv.length < 2) {
			System.out.println("Incorrect syntax.");
			System.out
					.println("  Correct syntax:  java LaunchAPIMain <ear file> <property file> [optional arguments]");
			return;
		}

		String earFileName = argv[0];
		String propFileName = argv[1];
		Properties properties = null;

		try (FileInputStream propFIS = new FileInputStream(propFileName)) {
			properties = new Properties();
			properties.load(propFIS);
		} catch (Throwable t) {
			t.printStackTrace();
			return;
		}

		// With exactly two arguments appArgs stays null, and launch receives null.
		String[] appArgs = null;
		if (argv.length > 2) {
			// For example, five arguments give a three-element array holding argv[2] to argv[4].
			appArgs = new String[argv.length - 2];
			for (int i = 2; i < argv.length; i++) {
				appArgs[i - 2] = argv[i];
			}
		}

		// The launch client is loaded reflectively so this class has no compile-time dependency on it
		Class launchClientClass = null;
		Object launchClient = null;

		try {
			launchClientClass = Class
					.forName("com.ibm.websphere.client.applicationclient.launchClient");
			launchClient = launchClientClass.newInstance();
		} catch (Throwable t) {
			System.out
					.println("Unable to initialize launchClient.  See stack trace for details:");
			t.printStackTrace();
			return;
		}

		try {
			// These types must match the launch signature exactly or getMethod throws, which the
			// handler below catches.
			Class[] launchParamTypes = { String.class, Properties.class,
					String[].class };
			Method launch = launchClientClass.getMethod("launch",
					launchParamTypes);

			Object[] launchArgs = { earFileName, properties, appArgs };

			launch.invoke(launchClient, launchArgs);
		} catch (Throwable t) {
			System.out.println("launch() failed.  See stack trace for details:");
			t.printStackTrace();
			return;
		}

	}

}
