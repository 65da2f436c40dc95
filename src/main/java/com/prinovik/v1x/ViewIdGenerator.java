package com.prinovik.v1x;

import android.os.Build;
import android.view.View;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * On API levels below 17 ids come from a local counter; newer levels use the platform.
 */
public class ViewIdGenerator {
	private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);
	/**
	 * Generate a value suitable for use in {@link View#setId(int)}.
	 *
	 * @return a generated ID value
	 */
	public static int generateViewId() {
		if (Build.VERSION.SDK_INT < 17) {
			for (;;) {
				final int result = sNextGeneratedId.get();
				// Keep the value within the low 24 bits.
				int newValue = result + 1;
				if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
				// Retry until the swap succeeds, so concurrent callers never get the same id.
				// After 0x00FFFFFF is returned, the next id is 1.
				if (sNextGeneratedId.compareAndSet(result, newValue)) {
					return result;
				}
			}
		} else {
			return View.generateViewId();
		}
	}
}
