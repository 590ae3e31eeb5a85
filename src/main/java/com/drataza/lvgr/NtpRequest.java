package com.drataza.lvgr;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;

/**
 * The cameraman's end of the time exchange with the director's CameramanWorker, over UDP on the
 * client port the director sent with 800. It sends its time T1 (8 bytes) and gets back T1, the
 * director's receive time T2 and send time T3 (24 bytes); all times are wall-clock ms masked to
 * 31 bits. Calls back once, unless canceled first.
 */
final class NtpRequest implements Runnable {
	private static final String TAG = "LVNtpRequest";
	private static final int ATTEMPTS = 3;
	private static final int TIMEOUT_MS = 1000;

	interface NtpCallback {
		/** No answer came: the times are exchanged over the control channel instead (801/802). */
		void onNtpClientTime();

		/** The director's clock minus this one, in ms; 0 is taken as no result. */
		void onNtpServerTime(long offset);
	}

	private final String host;
	private final int port;
	private final NtpCallback callback;
	private volatile boolean canceled = false;
	private volatile DatagramSocket socket = null;

	NtpRequest(String host, int port, NtpCallback callback) {
		this.host = host;
		this.port = port;
		this.callback = callback;
	}

	final boolean isCanceled() {
		return canceled;
	}

	final void cancel() {
		canceled = true;
		DatagramSocket s = socket;
		if (s != null) {
			s.close();
		}
	}

	@Override
	public final void run() {
		boolean answered = false;
		long offset = 0;
		try {
			socket = new DatagramSocket();
			socket.setSoTimeout(TIMEOUT_MS);
			InetAddress address = InetAddress.getByName(host);
			byte[] answer = new byte[24];
			for (int i = 0; i < ATTEMPTS && !answered && !canceled; i++) {
				long t1 = System.currentTimeMillis() & 0x7FFFFFFFL;
				socket.send(new DatagramPacket(ByteBuffer.allocate(8).putLong(t1).array(), 8, address, port));
				DatagramPacket packet = new DatagramPacket(answer, answer.length);
				try {
					socket.receive(packet);
				} catch (SocketTimeoutException e) {
					continue;
				}
				long t4 = System.currentTimeMillis() & 0x7FFFFFFFL;
				ByteBuffer times = ByteBuffer.wrap(answer);
				// An answer to an earlier attempt counts as lost.
				if (packet.getLength() == 24 && times.getLong() == t1) {
					long t2 = times.getLong();
					long t3 = times.getLong();
					offset = ((t2 - t1) + (t3 - t4)) / 2;
					answered = true;
				}
			}
		} catch (IOException e) {
			Log.e(TAG, e.toString());
		} finally {
			if (socket != null) {
				socket.close();
			}
		}

		if (canceled) {
			return;
		}
		if (answered) {
			callback.onNtpServerTime(offset);
		} else {
			callback.onNtpClientTime();
		}
	}
}
