/*
 * Wraps a URL as a resource: reading opens the URL's stream, and writing goes either to a local
 * file (for file URLs) or to a URLConnection with output enabled. The URL and the file flag are
 * fixed at construction, while type, decoder and encoder are set afterwards through setters or the
 * three-argument constructor. Each getInputStream or getOutputStream call opens a fresh stream,
 * and the caller owns and must close it.
 */
package de.normebex.java.blub.client.model.impl;

import de.normebex.java.blub.client.model.IData;
import de.normebex.java.blub.client.model.IDecoder;
import de.normebex.java.blub.client.model.IEncoder;
import de.normebex.java.blub.client.model.IResource;
import de.normebex.java.blub.client.tools.DebugLog;
import de.normebex.java.blub.client.tools.Objects;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;

public class URLResource
implements
		IResource
{
	private final URL             URL;
	/**
	 * Computed once from the protocol; getOutputStream uses it to choose between a
	 * FileOutputStream and a URLConnection.
	 */
	private final boolean         IS_FILE;
	private       IDecoder        decoder;
	private       IEncoder        encoder;
	private       IData.Type      type;
	
	/**
	 * Parses the string first, then sets type and decoder; the encoder stays null until setEncoder
	 * is called.
	 */
	public URLResource(IData.Type type, IDecoder decoder, String res)
	throws MalformedURLException
	{
		this(res);
		this.type    = Objects.notNull(type);
		this.decoder = Objects.notNull(decoder);
	}
	
	public URLResource(URL url)
	{
		this.URL = url;
		IS_FILE  = "file".equals(URL.getProtocol());
	}
	
	/**
	 * Tries URI parsing first so that dot segments are normalized, e.g. file:/a/./b/../c becomes
	 * file:/a/c. A string URI rejects is logged and handed to new URL, which may throw
	 * MalformedURLException. A relative string such as data.csv parses as a URI, but toURL rejects
	 * it with IllegalArgumentException, which is not caught here.
	 */
	public URLResource(String res)
	throws MalformedURLException
	{
		URL url = null;
		
		try
		{
			URI uri = new URI(res);
			url     = uri.normalize().toURL();
		}
		catch (URISyntaxException e)
		{
			DebugLog.printError(e);

			url = new URL(res);
		}
		finally
		{
			// Assigning the final field in finally keeps it assigned on every path the compiler
			// sees.
			URL = url;
		}
		
		IS_FILE = "file".equals(URL.getProtocol());
	}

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
			throws IOException
	{
		// Opens a new connection on each call; nothing is cached between reads.
		return URL.openStream();
	}
	
	@Override
	public OutputStream getOutputStream()
			throws IOException
	{
		OutputStream out = null;
		
		if (IS_FILE)
		{
			// File URLs are written straight to the local path rather than through a
			// URLConnection. The URI decodes the path, e.g. %20 to a space; a URL that URI
			// refuses keeps its path as given.
			File f;
			try {
				f = new File(URL.toURI().getPath());
			} catch (URISyntaxException e) {
				f = new File(URL.getPath());
			}
			
			// FileOutputStream creates the file or truncates an existing one.
			out    = new FileOutputStream(f);
		}
		else
		{
			// A non-file URL gets a new connection for each call, and doOutput must be set before
			// getOutputStream or the connection refuses to write.
			URLConnection conn = URL.openConnection();
			
			conn.setDoOutput(true);
			// HTTP streams the body in chunks, so each flushed package goes out at once.
			if (conn instanceof HttpURLConnection)
				((HttpURLConnection) conn).setChunkedStreamingMode(0);
			
			out = conn.getOutputStream();
		}
		
		return out;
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
		return new StringBuilder("URLResource@")
				.append(hashCode())
				.append(": ")
				.append(URL)
				.append(" (")
				.append(decoder)
				.append(")")
				.toString();
	}
}
