/*
 * Collects the input sources of a configuration, each a location or a sensor, and assembles them
 * into one DataInputStream per source in document order. While parsing, each sensor element
 * increments a shared sensor count that the output side reads later. The stdin- names build the
 * same node types as the plain names.
 */
package de.normebex.java.blub.client.model.parser.impl;

import de.normebex.java.blub.client.model.IResource;
import de.normebex.java.blub.client.model.exceptions.InvalidStringException;
import de.normebex.java.blub.client.model.impl.DataInputStream;
import de.normebex.java.blub.client.model.parser.Entity;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

public class InputEntity extends Entity
{
	/**
	 * Key into the shared context map; OutputEntity reads it to decide whether output streams need
	 * synchronization.
	 */
	public static String      CONTEXT_KEY_NUM_SENSORS = "num_sensor";
	
	private List<Entity> childs = new ArrayList<>();

	@Override
	public Entity addImpl(String name, Attributes attributes)
	throws InvalidStringException
	{
		Entity           entity = null;
		
		if (name.equals("location"))
		{
			entity = new LocationEntity();
		}
		else if (name.equals("sensor"))
		{
			entity = new SensorEntity();
			
			// Reads the current count with a default of 0 and stores it plus one, so two sensor
			// elements leave 2.
			CONTEXT.put(
							CONTEXT_KEY_NUM_SENSORS,
							((Integer) CONTEXT.get(CONTEXT_KEY_NUM_SENSORS, 0)) + 1
						);
		}
		else if (name.equals("stdin-location"))
		{
			entity = new LocationEntity();
		}
		else if (name.equals("stdin-sensor"))
		{
			entity = new SensorEntity();
			
			CONTEXT.put(
							CONTEXT_KEY_NUM_SENSORS,
							((Integer) CONTEXT.get(CONTEXT_KEY_NUM_SENSORS, 0)) + 1
						);
		}
		
		// An unrecognized name still appends null to the list before Entity.add throws.
		this.childs
					.add(entity);
		
		return entity;
	}

	@Override
	public Object assemble()
	throws Exception
	{
		List<DataInputStream> streams = new ArrayList<>();
		
		// Each child must assemble to an IResource, which is wrapped so the core can read it.
		for (Entity input : childs)
			streams.add(
							new DataInputStream(
													(IResource) input.assemble()
												)
						);
		
		return streams;
	}
}
