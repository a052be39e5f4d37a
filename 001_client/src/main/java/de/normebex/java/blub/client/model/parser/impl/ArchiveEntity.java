package de.normebex.java.blub.client.model.parser.impl;

import de.normebex.java.blub.client.model.exceptions.InvalidStringException;
import de.normebex.java.blub.client.model.parser.Entity;

import java.io.IOException;
import java.io.OutputStream;

import org.xml.sax.Attributes;

/**
 * Accepts only a "resource" child. A second one replaces the first.
 */
public class ArchiveEntity extends Entity
{
	private ResourceEntity resource;
	
	@Override
	protected Entity addImpl(String name, Attributes attributes)
	throws InvalidStringException
	{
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

	@Override
	public Object assemble()
	{
		// Returns a stream that discards every byte written to it.
		return new OutputStream()
		{
			@Override
			public void write(int b)
			throws IOException
			{
			}
		};
	}
}
