/*
 * Builds a decoder from a factory: if the factory is appendable, nested value elements are
 * collected and, at assembly, appended to the factory in document order before the decoder is
 * created for the given data type. A factory that is not appendable rejects every child element.
 */
package de.normebex.java.blub.client.model.parser.impl;

import de.normebex.java.blub.client.model.IAppendable;
import de.normebex.java.blub.client.model.IData;
import de.normebex.java.blub.client.model.IDecoder;
import de.normebex.java.blub.client.model.IDecoderFactory;
import de.normebex.java.blub.client.model.exceptions.InvalidStringException;
import de.normebex.java.blub.client.model.parser.Entity;
import de.normebex.java.blub.client.tools.Objects;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

public class DecoderEntity extends Entity
{
	/**
	 * Decided once from the factory's runtime type; it gates both child parsing and the append
	 * step.
	 */
	private final boolean             APPENDABLE;
	private final IData.Type          TYPE;
	private final IDecoderFactory     FACTORY;
	
	private final List<ValueEntity>   values = new ArrayList<>();
	
	public DecoderEntity(IData.Type type, IDecoderFactory factory)
	{
		// Only the factory goes through Objects.notNull; the type is stored as given.
		Objects.notNull(factory);
		
		if (factory instanceof IAppendable)
			APPENDABLE = true;
		else
			APPENDABLE = false;
		
		this.FACTORY = factory;
		
		this.TYPE    = type;
	}
	
	@Override
	protected Entity addImpl(String name, Attributes attributes)
	throws InvalidStringException
	{
		// Returning null makes Entity.add throw, so a non-appendable factory accepts no children.
		if (!APPENDABLE)
			return null;
		
		ValueEntity value = null;
		
		if (name.equals("value"))
		{
			// An absent type attribute leaves the value null.
			value = new ValueEntity(
								attributes.getValue("type")
						);
			values.add(value);
		}
		
		return value;
	}
	
	/**
	 * Appends every collected value before creating; calling assemble twice appends the values to
	 * the factory a second time.
	 */
	@Override
	public IDecoder assemble()
	{
		if (APPENDABLE)
		{
			IAppendable appendable = (IAppendable) FACTORY;
			
			for (ValueEntity value : values)
				appendable.append(
									value.assemble()
								);
		}
		
		return FACTORY.create(TYPE);
	}
}
