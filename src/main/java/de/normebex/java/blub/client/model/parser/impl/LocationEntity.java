/*
 * Produces the resource for a location input, either from a real device or from fixed coordinates.
 * A device child is a normal DeviceEntity of LOCATION type. A fixed child validates lat and lon
 * when it is created and assembles to a resource that serves those coordinates as eight bytes and
 * decodes them to constant values, with velocity and bearing 0. Any other child name returns null,
 * which Entity.add rejects.
 */
package de.normebex.java.blub.client.model.parser.impl;

import de.normebex.java.blub.client.model.IData;
import de.normebex.java.blub.client.model.IDecoder;
import de.normebex.java.blub.client.model.IEncoder;
import de.normebex.java.blub.client.model.IResource;
import de.normebex.java.blub.client.model.InternalValue;
import de.normebex.java.blub.client.model.exceptions.InvalidStringException;
import de.normebex.java.blub.client.model.impl.StaticDecoder;
import de.normebex.java.blub.client.model.parser.Entity;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;

public class LocationEntity extends Entity
{
	private DeviceEntity device = null;
	
	@Override
	protected Entity addImpl(String name, Attributes attributes)
	throws InvalidStringException
	{
		if (name.equals("device"))
		{
			device = new DeviceEntity(IData.Type.LOCATION);
		}
		else if (name.equals("fixed"))
		{
			// The instance initializer runs during addImpl, so bad coordinates fail at parse time.
			// A missing attribute makes parseDouble throw a NullPointerException, and text that is
			// not a number makes it throw a NumberFormatException.
			device = new DeviceEntity(IData.Type.LOCATION) {
				final int LAT;
				final int LON;
				
				{
					double lat = Double.parseDouble(
	    							attributes.getValue("lat")
	    						);
					double lon = Double.parseDouble(
	    							attributes.getValue("lon")
	    						);
					
					// Both bounds are inclusive, so 90.0 and -180.0 pass; 90.0001 fails.
					if (lat < -90.0  || lat > 90.0  ||
						lon < -180.0 || lon > 180.0 )
						throw new InvalidStringException("Invalid geolocation");
					
					// The value is scaled by 1E6 and the cast truncates toward zero, e.g. 52.5
					// gives 52500000 and -13.25 gives -13250000; the extremes of plus or minus
					// 180000000 still fit in an int.
					LAT = (int) (lat * 1E6);
					LON = (int) (lon * 1E6);
				}
				
				// The overridden assembly ignores any resource or struct child that the inherited
				// addImpl accepted, and each call builds a new resource.
				@Override
				public IResource assemble()
				{
					return new IResource()
					{
						private final IDecoder decoder;
						private final byte[] bufLatLon = new byte[8];
						
						{
							// The values are written big-endian, latitude in bytes 0 to 3 and
							// longitude in bytes 4 to 7; 52500000 (0x03211620) becomes 03 21 16
							// 20.
							bufLatLon[0] = (byte) (LAT >>> 24);
							bufLatLon[1] = (byte) (LAT >>> 16);
							bufLatLon[2] = (byte) (LAT >>> 8);
							bufLatLon[3] = (byte) (LAT);
							
							bufLatLon[4] = (byte) (LON >>> 24);
							bufLatLon[5] = (byte) (LON >>> 16);
							bufLatLon[6] = (byte) (LON >>> 8);
							bufLatLon[7] = (byte) (LON);
							
							Map<InternalValue, Object> mapping = new HashMap<>();
							
							mapping.put(InternalValue.LATITUDE_E6,  LAT);
							mapping.put(InternalValue.LONGITUDE_E6, LON);
							mapping.put(InternalValue.VELOCITY,     0);
							mapping.put(InternalValue.BEARING,      0);
							
							// The decoder always yields these mapped values, independent of the
							// bytes read.
							decoder = new StaticDecoder(mapping);
						}
						
						// The setters are empty, so the type and decoder assigned by the caller do
						// not change this resource.
						@Override
						public void setType(IData.Type type)
						{
						}
						
						@Override
						public void setEncoder(IEncoder encoder)
						{
						}
			
						@Override
						public void setDecoder(IDecoder decoder)
						{
						}
						
						@Override
						public IData.Type getType()
						{
							return IData.Type.LOCATION;
						}
						
						@Override
						public OutputStream getOutputStream()
								throws IOException
						{
							// No output is offered; callers must not use this resource as an
							// output.
							return null;
						}
						
						@Override
						public InputStream getInputStream()
								throws IOException
						{

							// Each call returns a new stream over the same buffer, so every reader
							// gets all eight bytes from the start.
							return new ByteArrayInputStream(bufLatLon);
						}
						
						@Override
						public IEncoder getEncoder()
						{
							return null;
						}
						
						@Override
						public IDecoder getDecoder()
						{
							return decoder;
						}
					};
				}
			};
		}
		
		return device;
	}
	
	@Override
	public IResource assemble()
	throws Exception
	{
		// A missing device or fixed child makes this throw a NullPointerException.
		return device.assemble();
	}
}
