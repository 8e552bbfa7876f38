package app.util;

/**
 * Timer thread that interrupts a thread after timeout 
 */
public class InterruptTimer implements Runnable {
	
	public final Thread thread;
	public final long delayMillis;
	
	public InterruptTimer(Thread thread, long delayMillis) {
		this.thread = thread;
		this.delayMillis = delayMillis;
	}
	
	/**
	 * Sleeps until the specified time has fully elapsed
	 * @param delayMillis time to sleep in milliseconds
	 */
	static public void sleepFully(long delayMillis) throws InterruptedException {
		// The deadline is fixed once, and each pass sleeps only what remains. For example, with
		// 1000 ms, waking at 990 ms sleeps 10 more. Thread.sleep rejects negative values, so
		// callers must pass zero or more.
		final long until = System.currentTimeMillis() + delayMillis;
		do {
			 Thread.sleep(delayMillis);
			 delayMillis = until - System.currentTimeMillis();
		}
		while (delayMillis > 0);
	}
	
	/**
	 * @param delayMillis amount of time in milliseconds for the current thread to be interrupted after, or 0 or less for never
	 * @return started timer thread or null if no interrupt is necessary
	 */
	public static Thread interruptCurrentAfter(long delayMillis) {
		return interruptAfter(Thread.currentThread(), delayMillis);
	}

	/**
	 * @param thread thread to interrupt after
	 * @param delayMillis amount of time in milliseconds for the specified thread to be interrupted after, or 0 or less for never
	 * @return started timer thread or null if no interrupt is necessary
	 */
	public static Thread interruptAfter(Thread thread, long delayMillis) {
		if (delayMillis > 0) {
			final InterruptTimer runnable = new InterruptTimer(thread, delayMillis);
			final Thread timer = new Thread(runnable, InterruptTimer.class.getSimpleName());
			// A pending timer must not keep the JVM alive after other threads finish.
			timer.setDaemon(true);
			timer.start();
			return timer;
		}
		else {
			// interruptSafely accepts this null, so callers can cancel either result the same way.
			return null;
		}
	}
	
	/**
	 * Interrupts the given thread if it is not null
	 * @param thread thread to interrupt, may be null
	 */
	public static void interruptSafely(Thread thread) {
		// Passing in the timer from interruptAfter cancels it. Its sleep throws, and the target is
		// not interrupted.
		if (thread != null) {
			thread.interrupt();
		}
	}

	@Override
	public void run() {
		try {
			sleepFully(delayMillis);
			thread.interrupt();
		}
		catch (InterruptedException e) {
			// timer was cancelled before the timeout
		}
	}
	
}
