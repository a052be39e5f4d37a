/*
 * Wraps one device child for a sensor input, with the device's type fixed to SENSOR; assembly
 * returns that device's resource.
 */
package de.normebex.java.blub.client.model.parser.impl;

import de.normebex.java.blub.client.model.IData;
import de.normebex.java.blub.client.model.exceptions.InvalidStringException;
import de.normebex.java.blub.client.model.parser.Entity;

import org.xml.sax.Attributes;

public class SensorEntity extends Entity
{
	private DeviceEntity device;
	
	@Override
	public Entity addImpl(String name, Attributes attributes)
	throws InvalidStringException
	{
		// Any other name returns null, which Entity.add rejects; a second device replaces the
		// first.
		if (name.equals("device"))
		{
			device      = new DeviceEntity(IData.Type.SENSOR);
			return device;
		}
		
		return null;
	}
	
	@Override
	public Object assemble()
	throws Exception
	{
		// A missing device child makes this throw a NullPointerException.
		return device.assemble();
	}
}
