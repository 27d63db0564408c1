/*
 * Keeps a set of Listener callbacks and calls each one, in the order added, whenever a change is
 * announced.
 */
package core;

import java.util.Enumeration;
import java.util.Vector;

public class ListenerList {

	private Vector listeners = new Vector();
	
	public void addListener(Listener l) {
		// Duplicates are ignored, so one notice reaches each listener at most once.
		if(!listeners.contains(l)) {
			listeners.addElement(l);
		}
	}
	
	public boolean removeListener(Listener l) {
		return listeners.removeElement(l);
	}
	
	public void clearListeners() {
		listeners.removeAllElements();
	}
	
	public void notifyChanged() {
		notifyListeners(null);
	}
	
	public void notifyListeners(Object obj) {
		for(Enumeration en = listeners.elements(); en.hasMoreElements(); ) {
			Listener l = (Listener) en.nextElement();
			l.onChanged(this,obj);
		}
	}
}
