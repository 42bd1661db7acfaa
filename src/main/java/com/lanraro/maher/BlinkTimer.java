/*
 * Repeats a task on the main thread: start() queues tick, which runs the task and queues itself
 * again until stop() removes it.
 */
package com.lanraro.maher;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every 500 ms between start() and stop().
 */
public class BlinkTimer {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable task;
	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			task.run();
			// Timed from the task's end, so each gap is 500 ms plus the task's run time.
			handler.postDelayed(this, 500L);
		}
	};

	public BlinkTimer(Runnable task) {
		this.task = task;
	}

	/**
	 * A timer already running starts over, so it never ticks twice as fast.
	 */
	public void start() {
		handler.removeCallbacks(tick);
		handler.postDelayed(tick, 500L);
	}

	public void stop() {
		handler.removeCallbacks(tick);
	}
}
