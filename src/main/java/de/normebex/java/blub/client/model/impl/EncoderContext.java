/*
 * Keeps an encoder's state and last result across encode calls, with the bytes written summed from
 * the magnitudes of the results.
 */
package de.normebex.java.blub.client.model.impl;

import de.normebex.java.blub.client.model.IEncoder;

import java.util.Arrays;

public class EncoderContext extends AbstractContext implements IEncoder.IEncoderContext {
	protected long processedTotal = 0;

	public EncoderContext(Object holder, int cache, int stack) {
		super(holder, cache, stack);
	}

	/**
	 * Create an empty copy of this context with the same holder and sizes
	 */
	@Override
	public IEncoder.IEncoderContext copyContext() {
		return new EncoderContext(HOLDER, VALUES.length, INTERIM.capacity());
	}

	@Override
	public void clear() {
		data = null;
		processed = 0;
		processedTotal = 0;
		// Resets to state 0, while the decoder context resets to 1.
		state = 0;
		lastResult = 0;
		INTERIM.clear();
		Arrays.fill(VALUES, 0);
	}

	@Override
	public boolean isDataValid() {
		// Zero counts as valid here, so CSVFormat's result 0 for output that is too small is not
		// an error; only negative results are.
		if (lastResult >= 0)
			return true;
		return false;
	}

	@Override
	public IEncoder.IEncoderContext setResult(int state, int result) {
		this.state = state;
		return setResult(result);
	}

	@Override
	public EncoderContext setResult(int result) {
		lastResult = result;
		processedTotal += (processed = (result < 0) ? -result : result);
		return this;
	}

	@Override
	public IEncoder.IEncoderContext setState(int state) {
		this.state = state;
		return this;
	}
}
