/*
 * Supplies a storage factory whose createStorage returns null for every name.
 */
package org.zendedor.dweller.j2me;

import platform.Storage;
import storage.StorageFactory;

public class NullStorageFactory extends StorageFactory
{
	public Storage createStorage(String name) 
	{
		return null;
	}
}
