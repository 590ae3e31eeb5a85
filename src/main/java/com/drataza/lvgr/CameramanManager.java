package com.drataza.lvgr;

/**
 * The director's table of connected cameramen, keyed by ip. A cameraman keeps its slot index until
 * it is removed, since the index is also its engine session id, client port index and timeout id.
 * At most three slots exist.
 */
final class CameramanManager {

	enum CameramanStatus {
		ADDING,
		ADDED,
		REMOVING,
		REMOVED
	}

	private static final class Entry {
		final String ip;
		CachedName name;
		int port;
		byte[] dsi;
		CameramanStatus status;
		LVChatManager chatManager;

		Entry(String ip) {
			this.ip = ip;
		}
	}

	private final Entry[] slots;

	CameramanManager(int capacity) {
		// A capacity above 3 is cut to 3; a negative one throws when the array is created.
		slots = new Entry[Math.min(capacity, 3)];
	}

	/**
	 * Keys the connection by its client ip, in the ip's slot or a free one. False when every slot
	 * is taken by another ip.
	 */
	final synchronized boolean attachChatManager(LVChatManager chatManager) {
		Entry entry = take(chatManager.getClientIp());
		if (entry == null) {
			return false;
		}
		entry.chatManager = chatManager;
		return true;
	}

	final synchronized int activeCount() {
		int count = 0;
		for (Entry entry : slots) {
			if (entry != null) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Counts every slot, taken or free; activeCount gives only the taken ones.
	 */
	final int size() {
		return slots.length;
	}

	final synchronized String cidAt(int idx) {
		// Null for an out-of-range index or an empty slot.
		return (idx >= 0 && idx < slots.length && slots[idx] != null) ? slots[idx].ip : null;
	}

	final synchronized int indexOf(String ip) {
		for (int i = 0; i < slots.length; i++) {
			if (slots[i] != null && slots[i].ip.equals(ip)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Names the ip's slot, taking a free one when the ip has none. Nothing is added when full.
	 */
	final synchronized void add(String ip, CachedName name) {
		Entry entry = take(ip);
		if (entry != null) {
			// Any name already stored for the ip is replaced.
			entry.name = name;
		}
	}

	final synchronized CachedName getCachedName(String ip) {
		Entry entry = find(ip);
		return entry != null ? entry.name : null;
	}

	final synchronized void setPort(String ip, int port) {
		Entry entry = find(ip);
		if (entry != null) {
			entry.port = port;
		}
	}

	/**
	 * @return the port confirmed by 771, or 0 when none is
	 */
	final synchronized int getPort(String ip) {
		Entry entry = find(ip);
		return entry != null ? entry.port : 0;
	}

	final synchronized void setDsi(String ip, byte[] dsi) {
		Entry entry = find(ip);
		if (entry != null) {
			entry.dsi = dsi;
		}
	}

	final synchronized byte[] getDsi(String ip) {
		Entry entry = find(ip);
		return entry != null ? entry.dsi : null;
	}

	final synchronized CameramanStatus getStatus(String ip) {
		Entry entry = find(ip);
		return entry != null ? entry.status : null;
	}

	final synchronized boolean hasStatus(String ip, CameramanStatus status) {
		Entry entry = find(ip);
		return entry != null && entry.status == status;
	}

	final synchronized void setStatus(String ip, CameramanStatus status) {
		Entry entry = find(ip);
		if (entry != null) {
			entry.status = status;
		}
	}

	/**
	 * Frees the ip's slot; the other slots keep their indices.
	 */
	final synchronized void remove(String ip) {
		int idx = indexOf(ip);
		if (idx != -1) {
			slots[idx] = null;
		}
	}

	/**
	 * @return false when the ip has no connection or its socket is closed
	 */
	final boolean sendMessage(String ip, ChatMessage msg) {
		LVChatManager chatManager;
		synchronized (this) {
			Entry entry = find(ip);
			chatManager = entry != null ? entry.chatManager : null;
		}
		// The chat manager is read under the lock but used outside it, so a slow send does not
		// block the table.
		if (chatManager == null || chatManager.isStopped()) {
			return false;
		}
		chatManager.sendData(msg);
		// Also false when this send left the socket stopped.
		return !chatManager.isStopped();
	}

	/**
	 * Called only while holding this object's lock.
	 */
	private Entry find(String ip) {
		int idx = indexOf(ip);
		return idx != -1 ? slots[idx] : null;
	}

	private Entry take(String ip) {
		// A null ip never gets a slot.
		if (ip == null) {
			return null;
		}
		Entry entry = find(ip);
		// An ip that already has a slot keeps it; otherwise it takes the lowest free slot.
		for (int i = 0; entry == null && i < slots.length; i++) {
			if (slots[i] == null) {
				entry = slots[i] = new Entry(ip);
			}
		}
		return entry;
	}
}
