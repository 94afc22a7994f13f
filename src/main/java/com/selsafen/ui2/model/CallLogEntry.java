package com.selsafen.ui2.model;

/** One row of the call log: who was called and when. */
public class CallLogEntry {
	public String number;
	public String name;
	public long time;

	@Override
	public String toString() {
		return name + "\n" + number;
	}
}
