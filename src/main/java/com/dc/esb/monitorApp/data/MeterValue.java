package com.dc.esb.monitorApp.data;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Counters of one meter: concurrency, flux (calls), failures, the summed ESB and system response
 * times and their maxima and minima.
 */
public class MeterValue {

	private AtomicLong conurr = new AtomicLong();

	private AtomicLong flux = new AtomicLong();

	private AtomicLong failure = new AtomicLong();

	private AtomicLong eres = new AtomicLong();

	private AtomicLong sres = new AtomicLong();

	private long maxEres = 0;

	/**
	 * -1 marks that no sample has been seen yet; the getters report it as 0.
	 */
	private long minEres = -1;

	private long maxSres = 0;

	private long minSres = -1;

	public AtomicLong getConurr() {
		return conurr;
	}

	public AtomicLong getFlux() {
		return flux;
	}

	public AtomicLong getFailure() {
		return failure;
	}

	public AtomicLong getEres() {
		return eres;
	}

	public AtomicLong getSres() {
		return sres;
	}

	/**
	 * Synchronized because the max and min are plain longs updated together; the atomic counters
	 * need no lock.
	 */
	public synchronized void setMaxOrMinEres(long time) {
		if (time > maxEres) {
			maxEres = time;
		}
		// The first sample always sets the minimum. For example, samples 30 then 12 leave min 12
		// and max 30.
		if (minEres < 0 || time < minEres) {
			minEres = time;
		}
	}

	public synchronized void setMaxOrMinSres(long time) {
		if (time > maxSres) {
			maxSres = time;
		}
		if (minSres < 0 || time < minSres) {
			minSres = time;
		}
	}

	public synchronized long getMaxEres() {
		return maxEres;
	}

	public synchronized long getMinEres() {
		return minEres < 0 ? 0 : minEres;
	}

	public synchronized long getMaxSres() {
		return maxSres;
	}

	public synchronized long getMinSres() {
		return minSres < 0 ? 0 : minSres;
	}
}
