package com.ralletix.qikuwatch.toolbox;

/**
 * Fixed-size set of flags. Indexes outside 0..size-1 (a header row gives -1) read as false and
 * are ignored on set.
 */
public class SimpleBitSet {

	private boolean[] bits;

	public SimpleBitSet(int size) {
		bits = new boolean[size];
	}

	public boolean get(int index) {
		return index >= 0 && index < bits.length && bits[index];
	}

	public void set(int index, boolean value) {
		if (index >= 0 && index < bits.length) {
			bits[index] = value;
		}
	}

	/** 全部清除 */
	public void reset() {
		bits = new boolean[bits.length];
	}

}
