/*
 * Collects the output targets, plain resources and archives, and at assembly opens one
 * OutputStream per target in document order. If more than one sensor was counted while parsing,
 * each stream is wrapped in a SynchronizedOutputStream.
 */
package de.normebex.java.blub.client.model.parser.impl;

import de.normebex.java.blub.client.model.IResource;
import de.normebex.java.blub.client.model.exceptions.InvalidStringException;
import de.normebex.java.blub.client.model.parser.Entity;
import de.normebex.java.blub.client.tools.SynchronizedOutputStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

public class OutputEntity extends Entity
{
	/**
	 * Holds ResourceEntity and ArchiveEntity nodes; both assemble to an IResource.
	 */
	List<Entity> entities = new ArrayList<>();
	
	@Override
	public Entity addImpl(String name, Attributes attributes)
	throws InvalidStringException
	{
		if (name.equals("resource"))
		{
			ResourceEntity resource = new ResourceEntity(
											attributes.getValue("res")
										);

			entities.add(resource);

			return resource;
		}
		
		
		if (name.equals("archive"))
		{
			ArchiveEntity archive = new ArchiveEntity();
			
			entities
							.add(archive);
			
			return archive;
		}

		return null;
	}
	
	@Override
	public Object assemble()
	throws Exception
	{
		List<OutputStream> streams  = new ArrayList<>();
		
		// With 0 or 1 sensors the raw streams are used; with 2 or more every stream is wrapped.
		// The count comes from the static context, so it includes sensors from earlier parses as
		// well.
		boolean multipleOut	= ((Integer) CONTEXT.get(
										InputEntity.CONTEXT_KEY_NUM_SENSORS,
										0
									)).intValue() > 1;
		
		for (Entity output : entities)
		{
			// Opening happens at assembly, so a file target is created or truncated at this point.
			OutputStream os = ((IResource) output.assemble()).getOutputStream();
			
			streams.add(
							multipleOut
								?	new SynchronizedOutputStream(os)
								:	os
						);
		}

		return streams;
	}
}
