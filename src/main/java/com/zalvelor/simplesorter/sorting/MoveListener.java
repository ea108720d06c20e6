/*
 * A single-method callback that is handed one MoveRecord per call.
 */
package com.zalvelor.simplesorter.sorting;

@FunctionalInterface
public interface MoveListener {
	void onMove(MoveRecord moveRecord);
}
