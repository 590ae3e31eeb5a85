package com.drataza.lvgr;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.ByteBuffer;

/**
 * The director's end of the time exchange with a cameraman's NtpRequest, on that cameraman's
 * client port over UDP: each 8-byte T1 is answered with T1, the receive time T2 and the send time
 * T3 (wall-clock ms masked to 31 bits). Runs until canceled, which frees the port.
 */
final class CameramanWorker implements Runnable {
	private static final String TAG = "LVCameramanWorker";

	private final int port;
	private final Director.ErrorCallback callback;
	private volatile boolean cancelled = false;
	private volatile DatagramSocket socket = null;

	CameramanWorker(int port, Director.ErrorCallback callback) {
		this.port = port;
		this.callback = callback;
	}

	final boolean isCancelled() {
		return cancelled;
	}

	final void cancel() {
		cancelled = true;
		DatagramSocket s = socket;
		if (s != null) {
			s.close();
		}
	}

	@Override
	public final void run() {
		try {
			socket = new DatagramSocket(port);
			// A cancel that ran before the socket existed had nothing to close, so the flag is
			// checked again after binding.
			if (cancelled) {
				return;
			}
			byte[] request = new byte[8];
			while (!cancelled) {
				DatagramPacket packet = new DatagramPacket(request, request.length);
				socket.receive(packet);
				// T2 is taken before the length check so it stays as close to arrival as possible.
				long t2 = System.currentTimeMillis() & 0x7FFFFFFFL;
				if (packet.getLength() != 8) {
					continue;
				}
				long t1 = ByteBuffer.wrap(request).getLong();
				byte[] answer = ByteBuffer.allocate(24).putLong(t1).putLong(t2)
						.putLong(System.currentTimeMillis() & 0x7FFFFFFFL).array();
				// The answer goes back to the sender's address as 24 bytes: three big-endian
				// longs.
				socket.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
			}
		} catch (IOException e) {
			// Closing the socket from cancel throws out of receive; that exit is not reported.
			if (!cancelled) {
				Log.e(TAG, e.toString());
				callback.onFailure(-2);
			}
		} finally {
			if (socket != null) {
				socket.close();
			}
		}
	}
}
