/*
 * Callback a ListenerList calls with itself and an optional payload.
 */
package core;

public interface Listener {

	public void onChanged(ListenerList c,Object data);
}
