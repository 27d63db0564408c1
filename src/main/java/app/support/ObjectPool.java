/*
 * Recycles instances of one class: obtain takes the oldest pooled object or creates a new one, and
 * release puts objects back up to a fixed capacity.
 */
package app.support;

import java.util.Vector;

public class ObjectPool {
	
	private Vector pool;
	private int capacity;
	private Class type;
	
	public ObjectPool(final Class type,final int capacity) {
		super();
		this.type = type;
		this.capacity = capacity;
		pool = new Vector(capacity);
	}
	
	public Object obtain() {
		Object obj = null;
		if (pool.isEmpty()) {
			try {
				// Needs a public no-argument constructor. A failure is printed and obtain returns
				// null.
				obj = type.newInstance();
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		else {
			obj = pool.elementAt(0);
			pool.removeElementAt(0);
		}
		return obj;
	}
	
	public boolean release(final Object obj) {
		boolean valid = false;
		// Refuses when the pool is full, when obj is not of the pool's type, or when an equal
		// object is already pooled.
		if (pool.size() < capacity && type.isInstance(obj) && !pool.contains(obj)) {
			pool.addElement(obj);
			valid = true;
		}
		return valid;
	}
	
	public void releaseAll(final Vector vec) {
		while (!vec.isEmpty()) {
			Object obj = vec.elementAt(0);
			vec.removeElementAt(0);
			// Stops at the first refused object. Everything left in vec is then cleared without
			// being pooled.
			if (!release(obj)) {
				break;
			}
		}
		vec.removeAllElements();
	}
}
