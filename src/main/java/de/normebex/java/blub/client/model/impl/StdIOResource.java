/*
 * Provides the process's standard input and output as a resource, so the same reader and writer
 * code that handles URLs can also handle the console. Type, decoder and encoder are plain settable
 * slots with no effect on the streams, which are always System.in and System.out.
 */
package de.normebex.java.blub.client.model.impl;

import de.normebex.java.blub.client.model.IData;
import de.normebex.java.blub.client.model.IDecoder;
import de.normebex.java.blub.client.model.IEncoder;
import de.normebex.java.blub.client.model.IResource;
import de.normebex.java.blub.client.tools.Objects;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StdIOResource
implements
		IResource
{
	/**
	 * The decoder, encoder and type are null until the matching setter runs; each setter passes
	 * its value through Objects.notNull first.
	 */
	private       IDecoder    decoder;
	private       IEncoder    encoder;
	private       IData.Type  type;

	@Override
	public void setType(IData.Type type)
	{
		this.type = Objects.notNull(type);
	}
	
	@Override
	public void setDecoder(IDecoder decoder)
	{
		this.decoder = Objects.notNull(decoder);
	}
	
	@Override
	public void setEncoder(IEncoder encoder)
	{
		this.encoder = Objects.notNull(encoder);
	}
	
	@Override
	public InputStream getInputStream()
	{
		// Each call hands out the same process-wide stream, so every reader of this resource
		// shares one System.in.
		return System.in;
	}
	
	@Override
	public OutputStream getOutputStream()
			throws IOException
	{
		return System.out;
	}
	
	@Override
	public IDecoder getDecoder()
	{
		return decoder;
	}
	
	@Override
	public IEncoder getEncoder()
	{
		return encoder;
	}
	
	@Override
	public IData.Type getType()
	{
		return type;
	}

	@Override
	public String toString()
	{
		// The description names System.in even though System.out is also served.
		return new StringBuilder("StdIOResource@")
				.append(hashCode())
				.append(": ")
				.append(System.in)
				.append(" (")
				.append(decoder)
				.append(")")
				.toString();
	}
}
