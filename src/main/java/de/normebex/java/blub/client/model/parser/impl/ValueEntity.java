/*
 * Holds one value string taken from a type attribute and returns it unchanged at assembly; it
 * accepts no child elements.
 */
package de.normebex.java.blub.client.model.parser.impl;

import de.normebex.java.blub.client.model.exceptions.InvalidStringException;
import de.normebex.java.blub.client.model.parser.Entity;

import org.xml.sax.Attributes;

public class ValueEntity extends Entity
{
	private final String VALUE;
	
	/**
	 * The value is not checked, so an absent attribute is stored as null.
	 */
	public ValueEntity(String value)
	{
		VALUE = value;
	}
	
	@Override
	protected Entity addImpl(String name, Attributes attributes)
	throws InvalidStringException
	{
		return null;
	}
	
	@Override
	public String assemble()
	{
		return VALUE;
	}
}
