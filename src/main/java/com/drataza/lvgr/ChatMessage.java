package com.drataza.lvgr;

import java.io.Serializable;

/**
 * One packet of the control channel. The cid is the sender's own address on packets from a
 * cameraman and the target cameraman's address on packets from the director.
 */
final class ChatMessage implements Serializable {
	/**
	 * Kept fixed so each end can read the other's serialized packets; changing the fields means
	 * updating both sides.
	 */
	private static final long serialVersionUID = 5161283914629340737L;
	private final String cid;
	private final int signal;
	/**
	 * Must be serializable, or serializing the message fails.
	 */
	private final Object data;

	ChatMessage(final String cid, final int signal, final Object data) {
		this.cid = cid;
		this.signal = signal;
		this.data = data;
	}

	final String getCid() {
		return cid;
	}

	final int getSignal() {
		return signal;
	}

	final Object getData() {
		return data;
	}
}
