/*
 * Collects written bytes in a growable array and exposes that array and its filled length directly
 * instead of copying them; reset only rewinds the count, so the same storage is reused.
 */
package com.hp.ov.activator.resmgr.utils;

import java.io.InputStream;
import java.io.OutputStream;

public class FastByteArrayOutputStream extends OutputStream 
{
	protected byte buf[] = null;
	protected int size = 0;

	public FastByteArrayOutputStream()
	{
		this(5*1024);
	}

	public FastByteArrayOutputStream( int initSize )
	{
		size = 0;
		buf = new byte[initSize];
	}

	private void verifyBufferSize( int sz )
	{
		if( sz > buf.length )
		{
			byte[] oldBuf = buf;
			// Grows to the larger of the needed size and double the old length, so a 5120-byte
			// buffer that needs 5200 bytes becomes 10240.
			buf = new byte[Math.max( sz, 2*buf.length )];        	
			System.arraycopy( oldBuf, 0, buf, 0, oldBuf.length );
			oldBuf = null;
		}
	}

	public int getSize()
	{
		return size;
	}
	
	/**
	 * Only the first getSize() bytes are valid, because the array may be longer than what was
	 * written.
	 */
	public byte[] getByteArray()
	{
		return buf;
	}

	public final void write( byte[] b )
	{
		verifyBufferSize( size + b.length );
		System.arraycopy( b, 0, buf, size, b.length );
		size += b.length;
	}

	public final void write( byte[] b, int off, int len)
	{
		verifyBufferSize( size + len );
		System.arraycopy( b, off, buf, size, len );
		size += len;
	}

	public final void write( int b )
	{
		verifyBufferSize( size + 1 );
		buf[size++] = (byte)b;
	}

	public void reset()
	{
		size = 0;
	}

	public InputStream getInputStream()
	{
		return new FastByteArrayInputStream(buf, size);
	}
}
