/*
 * Root node of the configuration: it collects one input, one output and one module child and wires
 * them into a core. Assembly builds the core from the module, stamps the device id into its
 * properties, then registers every input stream and every output stream with it. The input and
 * output children return lists, which are cast back to their element types here.
 */
package de.normebex.java.blub.client.model.parser.impl;

import de.normebex.java.blub.client.model.ICore;
import de.normebex.java.blub.client.model.exceptions.InvalidStringException;
import de.normebex.java.blub.client.model.impl.DataInputStream;
import de.normebex.java.blub.client.model.parser.Entity;
import de.normebex.java.blub.client.tools.Objects;

import java.io.OutputStream;
import java.util.List;
import java.util.Properties;

import org.xml.sax.Attributes;

public class ConfigEntity extends Entity
{
	/**
	 * Held as given once Objects.validString has checked it; assembly copies it into the core
	 * properties.
	 */
	String       deviceID;
	private      Entity       in;
	private      Entity       out;
	private      Entity       module;
	
	public ConfigEntity(String deviceID)
	throws InvalidStringException
	{
		this.deviceID = Objects.validString(deviceID);
	}
	
	/**
	 * Each recognized name replaces any earlier child of the same kind, so only the last input,
	 * output or module element counts; an unknown name returns null, which Entity.add rejects.
	 */
	@Override
	public Entity addImpl(String name, Attributes attributes)
	throws InvalidStringException
	{
		Entity    entity = null;
		
		if (name.equals("input"))
		{
			entity = new InputEntity();
			
			in     = entity;
		}
		else if (name.equals("output"))
		{
			entity = new OutputEntity();
			
			out    = entity;
		}
		else if (name.equals("module"))
		{
			entity = new ModuleEntity();
			
			module = entity;
		}
		
		return entity;
	}

	/**
	 * The module goes first because the core it yields receives the streams. A missing input,
	 * output or module child makes this throw a NullPointerException.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public ICore assemble()
	throws Exception
	{
		ICore          core    = (ICore) module.assemble();
		Properties     props   = core.getProperties();
		
		// Set after the module's properties are loaded, so it overrides any device_id in the
		// properties text.
		props.setProperty("device_id", deviceID);
		
		List<DataInputStream> inStreams = (List<DataInputStream>) in.assemble();
		
		for (DataInputStream dis : inStreams)
		{
			core.addInputStream(dis);
		}
		
		// The output side reads the sensor count that InputEntity stored while parsing, not during
		// input assembly, so this order does not change that count.
		List<OutputStream> outStreams = (List<OutputStream>) out.assemble();
		
		for (OutputStream os : outStreams)
		{
			core.addOutputStream(os);
		}
		
		return core;
	}
}
