/*
 * Event carrying an integer lock state with its source; SecurityLockObserver sends its STATE_
 * constants in it.
 */
package com.belrobex.dixim.android.dms;

import java.util.EventObject;

public class SecurityLockEvent extends EventObject {

	private static final long serialVersionUID = 884731985138542542L;
	private int state;

	public SecurityLockEvent(Object source, int state) {
		super(source);
		this.state = state;
	}

	public int getState() {
		return this.state;
	}
}
