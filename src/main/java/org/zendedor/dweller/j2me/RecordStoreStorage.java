/*
 * Keeps each named blob as the single record of a MIDP RecordStore of that name. write copies the
 * stream's bytes, range-codes them when compressed is set, and adds or overwrites record 1. open
 * reads record 1 back, decodes it under the same flag, and wraps it in a DataInputStream. exists
 * counts a store as present only when it holds exactly one record, and delete depends on that
 * check. No RecordStore handle is kept in a field between calls.
 */
package org.zendedor.dweller.j2me;

import compression.RangeCoder;
import platform.Storage;
import logging.Log;
import logging.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

public class RecordStoreStorage implements Storage
{
	private static Logger log = Log.getLogger("RecordStoreStorage");
	/**
	 * The flag must be the same when a store is written and when it is read: bytes range-coded on
	 * save are decoded on load only when it is set.
	 */
	private boolean compressed = false;
	
	public void write(String name, ByteArrayOutputStream out) throws IOException
	{
		byte[] b = out.toByteArray();

		// Any store or coding failure is rethrown as an IOException that carries only the original
		// exception's text.
		try { saveBytes(name, b); } catch(Exception e) { throw new IOException(e.toString()); }
	}

	private void saveBytes(String name, byte[] b) throws Exception
	{
		log.debug("save() uncompressed data length " + b.length);

		if(compressed)
		{
			// Garbage is collected around the encode so it runs with as much free heap as the
			// device can give while both arrays are alive.
			System.gc();
			b = RangeCoder.encode(b);
			System.gc();

			log.debug("save() compressed data length " + b.length);
		}

		RecordStore rs = null;
		rs = RecordStore.openRecordStore(name, true);

		try
		{
			// Record IDs in a new store start at 1, so the first save adds the record and every
			// later save overwrites record 1 in place.
			if(rs.getNumRecords() == 0)
			{
				rs.addRecord(b, 0, b.length);
			}
			else
			{
				rs.setRecord(1, b, 0, b.length);
			}
		}
		finally
		{
			// Close failures are swallowed so they cannot hide an exception from the add or set.
			try { rs.closeRecordStore(); } catch(Exception e) { }
		}
	}

	public DataInputStream open(String indexKey) throws IOException
	{
		log.debug("load() " + indexKey);

		RecordStore rs = null;
		byte[] dat;
		try {
		rs = RecordStore.openRecordStore(indexKey, false);

		// A missing store fails at the open above, because it is opened without create.
		dat = rs.getRecord(1);
		} catch(Exception e) {
			// The store is closed before rethrowing so a failed read does not leave it open.
			if(rs != null) try { rs.closeRecordStore(); } catch(Exception x) { }
			throw new IOException(e.toString());
		}

		try
		{
			rs.closeRecordStore();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		if(compressed)
		{
			log.debug("load() decompress");
			System.gc();
			dat = RangeCoder.decode(dat);
			System.gc();
		}

		DataInputStream fin = new DataInputStream(new ByteArrayInputStream(dat));

		return fin;
	}

	public boolean exists(String storageName)
	{
		RecordStore rs = null;

		try
		{
			rs = RecordStore.openRecordStore(storageName, false);

			// A store with zero records, or with several, counts as absent.
			return rs.getNumRecords() == 1;
		}
		catch(Exception e)
		{
			log.warn("Unable to check RS " + e.getMessage());
		}
		finally
		{
			if(rs != null)
			{
				try { rs.closeRecordStore(); } catch(Exception e) { }
			}
		}

		return false;
	}

	public boolean delete(String storageName)
	{
		// Stores that fail exists, including empty ones, are left in place and reported as false.
		if(!exists(storageName))
			return false;

		try
		{
			RecordStore.deleteRecordStore(storageName);
			return true;
		}
		catch(Exception e)
		{
			log.warn("Unable to delete RS " + e.getMessage());
			e.printStackTrace();
		}

		return false;
	}
	
	public long getFreeBytes()
	{
		// MIDP returns null when no stores exist, which gives -1; otherwise the first listed store
		// is opened to ask how much room is left.
		String[] names = list();

		if(names == null)
		{
			return -1L;
		}

		long free = -1;

		try
		{
			RecordStore rs = RecordStore.openRecordStore(names[0], true);

			free = rs.getSizeAvailable();

			rs.closeRecordStore();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return free;
	}

	public long getSize(String name)
	{
		long size = -1;

		try
		{
			// Returns -1 for a missing store or any other failure.
			RecordStore rs = RecordStore.openRecordStore(name, false);

			size = rs.getSize();

			rs.closeRecordStore();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return size;
	}

	public String[] list()
	{
		return RecordStore.listRecordStores();
	}
}
