/*
 * Describes a device as a resource plus a structure element that selects its decoder. The nmea
 * structure reuses a shared parser, and the csv structure builds a CSV factory from a
 * one-character delimiter. Assembly creates the resource, then stamps the fixed data type and the
 * assembled decoder onto it, so both children must be present.
 */
package de.normebex.java.blub.client.model.parser.impl;

import de.normebex.java.blub.client.model.IData;
import de.normebex.java.blub.client.model.IDecoder;
import de.normebex.java.blub.client.model.IDecoderFactory;
import de.normebex.java.blub.client.model.IResource;
import de.normebex.java.blub.client.model.exceptions.InvalidStringException;
import de.normebex.java.blub.client.model.impl.CSVFormatFactory;
import de.normebex.java.blub.client.model.impl.NMEACallbacks;
import de.normebex.java.blub.client.model.impl.ParserField;
import de.normebex.java.blub.client.model.parser.Entity;
import de.normebex.java.blub.client.tools.Objects;

import org.xml.sax.Attributes;

public class DeviceEntity extends Entity
{
	/**
	 * Fixed by the parent: LOCATION from a location node, SENSOR from a sensor node.
	 */
	private final IData.Type   TYPE_TO_USE;
	
	private ResourceEntity res;
	private Entity         dec;
	
	public DeviceEntity(IData.Type type)
	{
		TYPE_TO_USE = Objects.notNull(type);
	}
	
	@Override
	protected Entity addImpl(String name, Attributes attributes)
	throws InvalidStringException
	{
		// A repeated resource or struct element replaces the earlier one.
		if (name.equals("resource"))
		{
			res = new ResourceEntity(
								attributes.getValue("res")
							);
			
			return res;
		}
		else if (name.startsWith("struct-"))
		{
			IDecoderFactory factory = null;
			
			if (name.equals("struct-nmea"))
			{
				// Accepts no children and returns the parser held by the NMEA parser field's
				// callback, so every nmea device shares that one instance.
				return  dec = new Entity()
				{
					@Override
					public IDecoder assemble()
					throws Exception
					{
						return ((NMEACallbacks.ENTITY_SUBPARSER) ParserField.NMEA_PARSER.getCallback()).PARSER;
					}
					
					@Override
					protected Entity addImpl(String name, Attributes attributes)
							throws InvalidStringException
					{
						return null;
					}
				};
			}
			else if (name.equals("struct-csv"))
			{
				// The delimiter attribute is required, and anything but one ASCII character is
				// rejected.
				String delim = attributes.getValue("delimiter");
				
				// A missing attribute gives null and a NullPointerException here. For example ","
				// passes, while ";;" fails on length and "é" (0xE9) fails on range; the range
				// check also keeps the byte cast lossless.
				if (delim.length() != 1 || delim.charAt(0) > 0x7F)
					throw new InvalidStringException("Delimiter has to be a single ASCII-Character");
				
				CSVFormatFactory csvFactory = new CSVFormatFactory();
				
				csvFactory.delim(
									(byte) delim.charAt(0)
								);
				factory = csvFactory;
			}
			
			// A struct- name other than nmea or csv leaves factory null for DecoderEntity.
			return  dec = new DecoderEntity(TYPE_TO_USE, factory);
		}
		
		return null;
	}

	@Override
	public IResource assemble()
	throws Exception
	{
		// A missing resource or struct child makes this throw a NullPointerException.
		IResource resource =  res.assemble();
		
					resource.setType(TYPE_TO_USE);
					resource.setDecoder(
											(IDecoder) dec.assemble()
										);
		
		return resource;
	}
}
