package app.support;

/**
 * Loop thread that calls onTick about every interval ms; subclasses override the template methods.
 */
public class TickThread extends Thread {
	
	protected volatile boolean running = false;
	protected volatile boolean paused = false;
	private int interval;

	public TickThread(final int interval) {
		super();
		this.interval = interval;
	}
	
	// Public API
	
	public final void begin() {
		// Calling begin on a started thread only unpauses it, and keeps a halted loop that has
		// not ended yet going, since Thread.start may be called once per thread.
		if (isAlive()) {
			running = true;
			paused = false;
			return;
		}
		running = true;
		paused = false;
		start();
	}

	public final void halt() {
		// Only clears the flag; the loop ends after its current sleep finishes, then onStop runs.
		running = false;
	}
	
	public final boolean isRunning() {
		return running;
	}
	
	public final boolean isPaused() {
		return paused;
	}
	
	// Thread operation

	public final void run() {
		onStart();
		long lastTime = System.currentTimeMillis();
		while (isRunning()) {
			// While paused the loop polls once per second and does not tick.
			long timeToSleep = 1000;
			if (!isPaused()) {
				long currentTime = System.currentTimeMillis();
				long dt = currentTime - lastTime;
				lastTime = System.currentTimeMillis();
				try {
					onTick(dt);
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
				// Sleep time subtracts the tick's own duration; with interval 50 and a 20 ms tick
				// it sleeps 30, never less than 1.
				timeToSleep = Math.max(1, interval - (System.currentTimeMillis() - lastTime));
			}
			try {
				Thread.sleep(timeToSleep);
			}
			catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		onStop();
	}
	
	// Template methods
	
	protected void onStart() {
	}
	
	protected void onTick(final long dt) {
	}
	
	protected void onStop() {
	}
}
