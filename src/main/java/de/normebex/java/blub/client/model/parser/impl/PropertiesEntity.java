package de.normebex.java.blub.client.model.parser.impl;

import de.normebex.java.blub.client.model.exceptions.InvalidStringException;
import de.normebex.java.blub.client.model.parser.Entity;

import java.io.CharArrayReader;
import java.util.Arrays;
import java.util.Properties;

import org.xml.sax.Attributes;

public class PropertiesEntity extends Entity
{
	private int   offset;
	private int   length;
	private char[] plaintext = new char[0];
	
	@Override
	protected Entity addImpl(String name, Attributes attributes)
	throws InvalidStringException
	{
		return null;
	}

	@Override
	public void setContent(char[] chars, int start, int length)
	{
		// SAX may reuse its buffer after the callback returns, so the characters are copied. A
		// later call adds its characters to the earlier content.
		plaintext = Arrays.copyOf(plaintext, this.length + length);
		System.arraycopy(chars, start, plaintext, this.length, length);
		this.length    += length;
	}

	@Override
	public Properties assemble()
	throws Exception
	{
		Properties prop = new Properties();
		
		// Properties.load reads key=value lines from the stored text, and empty content gives
		// empty Properties.
		prop.load(
					new CharArrayReader(this.plaintext, offset, length)
				);
		
		return prop;
	}
}
