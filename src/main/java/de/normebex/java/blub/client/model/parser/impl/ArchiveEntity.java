/*
 * Represents an archive output: it accepts a single resource child and assembles to that child's
 * resource, which the output node then opens for writing.
 */
package de.normebex.java.blub.client.model.parser.impl;

import de.normebex.java.blub.client.model.exceptions.InvalidStringException;
import de.normebex.java.blub.client.model.parser.Entity;

import java.io.IOException;

import org.xml.sax.Attributes;

public class ArchiveEntity extends Entity
{
	private ResourceEntity resource;
	
	@Override
	protected Entity addImpl(String name, Attributes attributes)
	throws InvalidStringException
	{
		// Any other child name yields null, which Entity.add rejects; a second resource element
		// replaces the first.
		if (name.equals("resource"))
		{
			resource = new ResourceEntity(
								attributes.getValue("res")
							);
			
			return resource;
		}
		else
			return null;
	}

	/**
	 * Without a resource child, resource is null and assembly throws a NullPointerException.
	 */
	@Override
	public Object assemble()
	throws IOException
	{
		// The archive's resource receives the packages like any other output.
		return resource.assemble();
	}
}
