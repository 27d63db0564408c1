package storage;

import platform.Storage;

/**
 * Creates the storage kept under a name.
 */
public abstract class StorageFactory
{
	/**
	 * The name picks the storage; what it maps to is up to the subclass.
	 */
	public abstract Storage createStorage(String name);
}
