package com.hp.ov.activator.resmgr.utils;

import java.io.ByteArrayInputStream;

/**
 * Reads the first bytes of a buffer, without copying it.
 */
public class FastByteArrayInputStream extends ByteArrayInputStream
{
	public FastByteArrayInputStream( byte[] buf, int size )
	{
		super( buf, 0, size );
	}
}
