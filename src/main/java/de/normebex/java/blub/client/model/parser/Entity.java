/*
 * Base of the tree of nodes built while an XML configuration is parsed: each element's start tag
 * is passed to its parent's add, which returns the child node that receives later nested elements
 * and text. Once parsing ends, assemble walks the tree top-down and turns each node into a runtime
 * object. One static map is shared by every node, so facts collected while parsing, such as a
 * sensor count, can be read during assembly.
 */
package de.normebex.java.blub.client.model.parser;

import de.normebex.java.blub.client.model.exceptions.InvalidStringException;
import de.normebex.java.blub.client.tools.NoCheckHashMap;

import org.xml.sax.Attributes;

public abstract class Entity
{
	/**
	 * Static, so values survive from one parse to the next until removed.
	 */
	protected static final NoCheckHashMap<String, Object> CONTEXT = new NoCheckHashMap<>();
	
	/**
	 * A subclass signals an element it does not accept by returning null, which becomes an
	 * InvalidStringException here.
	 */
	public final Entity add(String name, Attributes attributes)
	throws InvalidStringException
	{
		Entity result = addImpl(name, attributes);
		
		if (result == null)
			throw new InvalidStringException("Invalid entity!");
		
		return result;
	}
	
	protected abstract Entity addImpl(String name, Attributes attributes)
	throws InvalidStringException;
	
	public abstract Object assemble()
	throws Exception;
	
	/**
	 * Element text is ignored unless a subclass overrides this.
	 */
	public void setContent(char[] chars, int start, int length)
	{
	}
	
	@Override
	public String toString()
	{
		return new StringBuilder(getClass().getSimpleName())
					.append("@")
					.append(hashCode())
					.toString();
	}
}
