/*
 * Passes every ICore call to one module picked in setProperties: module_is_mobile (default true)
 * selects the mobile mode, otherwise the stationary mode built with module_delta_stop_ms (default
 * 60000). setProperties must come first, since module starts null.
 */
package de.normebex.java.blub.client.core.impl.bam;

import de.normebex.java.blub.client.model.ICore;
import de.normebex.java.blub.client.model.impl.DataInputStream;

import java.io.OutputStream;
import java.util.Properties;

public class BAM implements ICore {

	ICore module = null;
	

	@Override
	public void run() {
		module.run();
	}
	
	@Override
	public void addInputStream(DataInputStream is) 		{ module.addInputStream(is); }
	@Override
	public void addOutputStream(OutputStream os) 		{ module.addOutputStream(os); }
	
	@Override
	public void setProperties(Properties prop) {
		boolean is_mobile 	= (new Boolean(prop.getProperty("module_is_mobile" , "true")));
		if (is_mobile) module = new BAM_Mobile_Mode();
		else {
			// read properties
			int delta_stop_ms = new Integer(prop.getProperty("module_delta_stop_ms", "60000"));
			module = new BAM_Stationary_Mode(delta_stop_ms);
		}
		// The chosen module gets the same properties. Calling this again builds a fresh module, so
		// streams added before are no longer reached.
		module.setProperties(prop);
	}
	@Override
	public Properties getProperties() {
		return module.getProperties();
	}

}
