/*
 * Runs an assembled core, first printing its properties as a table when verbose.
 */
package de.normebex.java.blub.client;

import de.normebex.java.blub.client.model.ICore;
import de.normebex.java.blub.client.tools.DebugLog;

public class MainLoop {
	static void start(ICore core) {
		if (Main.isVerbose()) {
			DebugLog.printTable("Properties", core.getProperties());
		}
		
		core.run();
	}
}
