/*
 * Holds a resource string checked at construction and turns it into an IResource through
 * ResourceFactory at assembly; it accepts no child elements.
 */
package de.normebex.java.blub.client.model.parser.impl;

import de.normebex.java.blub.client.model.IResource;
import de.normebex.java.blub.client.model.exceptions.InvalidStringException;
import de.normebex.java.blub.client.model.impl.ResourceFactory;
import de.normebex.java.blub.client.model.parser.Entity;
import de.normebex.java.blub.client.tools.Objects;

import java.io.IOException;

import org.xml.sax.Attributes;

public class ResourceEntity extends Entity
{
	private  final String RESOURCE;
	
	public ResourceEntity( String res)
	throws InvalidStringException
	{
		// The return value is discarded; the string is stored exactly as passed.
		Objects.validString(
								res
							);
		RESOURCE = res;
	}
	
	@Override
	protected Entity addImpl(String name, Attributes attributes)
	throws InvalidStringException
	{
		return null;
	}
	
	/**
	 * Each call asks the factory for a new resource; an IOException propagates unchanged.
	 */
	@Override
	public IResource assemble()
	throws IOException
	{
		IResource resource = null;
		
		try
		{
			resource = ResourceFactory.getInstance(RESOURCE);
		}
		catch (IOException e)
		{
			throw e;
		}
		
		return resource;
	}
}
