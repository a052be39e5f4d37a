/*
 * Builds the processing core: it accepts one properties child, and at assembly it creates a BAM
 * and gives it the loaded Properties.
 */
package de.normebex.java.blub.client.model.parser.impl;

import de.normebex.java.blub.client.core.impl.bam.BAM;
import de.normebex.java.blub.client.model.ICore;
import de.normebex.java.blub.client.model.exceptions.InvalidStringException;
import de.normebex.java.blub.client.model.parser.Entity;

import java.util.Properties;

import org.xml.sax.Attributes;

public class ModuleEntity extends Entity
{
	private Entity properties;
	
	@Override
	protected Entity addImpl(String name, Attributes attributes)
	throws InvalidStringException
	{
		Entity       entity = null;
		
		// Any other child name returns null, which Entity.add rejects; a repeated properties
		// element replaces the first.
		if (name.equals("properties"))
		{
			entity     = new PropertiesEntity();
			
			properties = entity;
		}
		
		return entity;
	}

	@Override
	public ICore assemble()
	throws Exception
	{
		// The core is always a BAM. A missing properties child makes this throw a
		// NullPointerException.
		ICore core = new BAM();
		
		// These are the raw properties; ConfigEntity adds device_id to them afterwards.
		core.setProperties((Properties) properties.assemble());
		
		return core;
	}
}
