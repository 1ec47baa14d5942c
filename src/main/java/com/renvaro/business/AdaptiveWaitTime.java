/*
 * Adjusts a wait time by halving the gap between a lower anchor (previousWaitTime) and an upper
 * limit (maxWaitTime). recordSuccess and recordFailure count outcomes and, once enough samples
 * exist and the rate passes 0.7, call increaseWaitTime or decreaseWaitTime. A real step clears the
 * success and failure counts so the next rate is judged on fresh samples. totalCount keeps growing
 * and sets how many samples are needed.
 */
package com.renvaro.business;

import com.renvaro.logging.Logger;
import com.renvaro.services.logging.LogLevel;

/**
 * Adapts a wait time: recordSuccess records a success and may raise it, recordFailure records a
 * failure and may lower it, halving the gap each time.
 */
public class AdaptiveWaitTime implements LifecycleController {

	/**
	 * Samples needed before a rate counts: 1 for the first five outcomes, 3 up to ten, then 5.
	 */
	private int calculateMinSamples() {
		return (this.totalCount <= 5 ? 1
				: this.totalCount <= 10 ? 3 : 5);
	}

	private int getSampleCount() {
		return this.successCount + this.failureCount;
	}
	
	private double getSuccessRate() {
		return (double)this.successCount / (double)this.getSampleCount();
	}

	private double getFailureRate() {
		return (1.0 - this.getSuccessRate());
	}

	private double getSuccessRateThreshold() {
		return 0.7;
	}
	
	/**
	 * Example: max 1000 and previous 200 give 400; max 215 and previous 200 give 7, which becomes
	 * 0, so no step is taken.
	 */
	private int calculateAdjustment() {
		// Halve the distance to the previous limit; steps of 10 or less are ignored.
		int adjustment = (int)((this.maxWaitTime - this.previousWaitTime) / 2);
		return (adjustment <= 10 ? 0 : adjustment);
	}

	private int totalCount;
	private int successCount;
	private int failureCount;

	@Override
	public int getWaitTime() {
		return this.waitTime;
	}

	private int waitTime;

	private int previousWaitTime;

	private int maxWaitTime;

	public AdaptiveWaitTime(int initialWaitTime, int maximumWaitTime) {
		Logger.log(LogLevel.Trace, "Wait time initialised to " + initialWaitTime);
		this.waitTime = initialWaitTime;
		this.previousWaitTime = initialWaitTime;
		this.maxWaitTime = maximumWaitTime;
	}

	@Override
	public void recordSuccess() {
		// Successful attempt.
		++this.totalCount;
		++this.successCount;

		// With the minimum at 1, a lone success gives a rate of 1.0, which is above 0.7, so the
		// time rises at once.
		if (this.getSampleCount() >= this.calculateMinSamples() && this.getSuccessRate() > this.getSuccessRateThreshold())
			this.increaseWaitTime();
	}

	private void increaseWaitTime() {
		int adjustment;
		boolean increase = true;
		// The current time becomes the lower anchor, so the step is half the gap up to max. With
		// wait 200 and max 1000, the wait becomes 600.
		this.previousWaitTime = this.waitTime;
		
		adjustment = this.calculateAdjustment();
		this.waitTime += adjustment;

		if (adjustment > 0) {
			successCount = 0;
			failureCount = 0;
		} else {
			increase = false;
		}

		if (increase)
			Logger.log(LogLevel.Trace, "Increasing wait time to " + this.waitTime);
		else
			Logger.log(LogLevel.Trace, "Maintaining wait time at " + this.waitTime);

	}

	@Override
	public void recordFailure() {
		// Failed attempt.
		++this.totalCount;
		++this.failureCount;

		// When failure detected straight away, drop faster
		if (this.getSampleCount() == 1) {
			this.decreaseWaitTime();
		}
		// After initial failure, drop using regular thresholds.
		else if (this.getSampleCount() >= this.calculateMinSamples() && this.getFailureRate() > this.getSuccessRateThreshold()) {
			this.decreaseWaitTime();
		}
	}

	private void decreaseWaitTime() {
		int adjustment;
		boolean decrease = true;
		// A failure makes the current time the new ceiling. With wait 600 and previous 200, the
		// step is 200, giving 400.
		this.maxWaitTime = this.waitTime;
		adjustment = this.calculateAdjustment();

		if(adjustment > 0) {
			this.waitTime -= adjustment;
			this.successCount = 0;
			this.failureCount = 0;
		} else {
			// When no step over 10 is left, fall back to the last anchor and keep the counts.
			this.waitTime = this.previousWaitTime;
			decrease = false;
		}

		if (decrease) {
			Logger.log(LogLevel.Trace, "Decreasing wait time at " + this.waitTime);
		} else {
			Logger.log(LogLevel.Trace, "Maintaining wait time at " + this.waitTime);
		}
		
	}

}
