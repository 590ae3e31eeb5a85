/*
 * Streams encoded media packets to one TCP host. start() launches SocketThread, which connects
 * with up to five attempts, and a queue thread that drains packets from enqueueData in order
 * through TransferConsumer. Each packet is sent behind an 8-byte little-endian header holding its
 * length and a 31-bit timestamp. Connection results and write failures reach the listener. close()
 * stops the queue, interrupts its thread, clears pending timeouts, closes the socket and drops the
 * listener. For the "audio" caller, each write arms a 10-second timer that reports write error 3
 * if the write has not returned.
 */
package com.drataza.lvgr;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.util.ByteArrayBuffer;

final class LVEncodedDataTransfer {

	public interface OnEncodedDataTransferListener {
		public void onConnectionResult(int errorCode);

		public void onWriteResult(int errorCode);
	}

	private SocketThread socketThread = null;

	private ThreadPoolExecutor executor = null;

	/**
	 * Used only in the delay log, where it is added to the masked local clock.
	 */
	private long clockOffset = 0;

	/**
	 * Counts only packets framed for the "video" caller, whether or not they are then written.
	 */
	private int videoFrameCount = 0;

	private TransferQueue<DataPacket> queue = null;

	private Thread queueThread = null;

	private String caller = null;

	private final Handler handler;

	public LVEncodedDataTransfer(String ip, int port, long offset, String caller) {
		// The no-argument Handler binds to the looper of the thread running this constructor, so
		// the timeout report runs on that thread.
		handler = new Handler() {
			@Override
			public final void handleMessage(Message msg) {
				switch (msg.what) {
					// send timeout
					case 1:
						Log.d("LVEncodedDataTransfer", ">> MSG_SEND_TIMEOUT");
						removeMessages(1);
						if (listener != null) listener.onWriteResult(3);
						break;
				}
			}
		};

		socketThread = new SocketThread(ip, port);
		clockOffset = offset;
		this.caller = caller;
	}

	final class DataPacket {
		private final long timestamp;

		private final int length;

		private final byte[] data;

		public DataPacket(long ts, int len, byte[] data) {
			timestamp = ts;
			length = len;
			this.data = data;
		}

		public final long getTimestamp() {
			return timestamp;
		}

		public final int getLength() {
			return length;
		}

		public final byte[] getData() {
			return data;
		}
	}

	public final void enqueueData(long ts, int len, byte[] data) {
		// Before start() or after close() the queue is null and the packet is dropped; the
		// listener is read before close() because close() clears it.
		if (queue != null) {
			try {
				queue.offer(new DataPacket(ts, len, data));
			} catch (Exception e) {
				OnEncodedDataTransferListener writeListener = listener;
				close();
				if (writeListener != null) writeListener.onWriteResult(3);
			}
		}
	}

	private OnEncodedDataTransferListener listener = null;

	public final void setListener(OnEncodedDataTransferListener listener) {
		this.listener = listener;
	}

	public final void setExecutor(ThreadPoolExecutor executor) {
		this.executor = executor;
	}

	public class SocketThread implements Runnable {

		private final String host;

		private final int port;

		private LVEncodedDataTransfer owner = LVEncodedDataTransfer.this;

		private int retryCount = 0;

		private final Object lock = new Object();

		private Socket socket = null;

		public SocketThread(String ip, int port) {
			this.host = ip;
			this.port = port;
		}

		/**
		 * Closes the output stream and then the socket, and nulls the field so that later isClosed
		 * and isConnected calls answer false.
		 */
		public synchronized void closeSocket() {
			synchronized (lock) {
				if (socket != null) {
					try {
						Log.d("LVEncodedDataTransfer", "close socket " + owner.caller);
						OutputStream out;
						// a socket still connecting has no stream; closing it below cancels the attempt
						out = socket.isConnected() ? socket.getOutputStream() : null;
						if (out != null) {
							out.close();
							out.flush();
						}
						if ((socket != null) && (!socket.isClosed())) {
							socket.close();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					socket = null;
				}
			}
		}

		/**
		 * With no socket this answers false; consume pairs it with isConnected, which also answers
		 * false in that case.
		 */
		public synchronized boolean isClosed() {
			synchronized (lock) {
				if (socket != null) return socket.isClosed();
				return false;
			}
		}

		public synchronized boolean isConnected() {
			synchronized (lock) {
				if (socket != null) return socket.isConnected();
				return false;
			}
		}

		/**
		 * Socket.getOutputStream throws IOException when the socket is closed or unconnected, and
		 * consume treats that as a write failure.
		 */
		public synchronized boolean isSendable() throws IOException {
			boolean result = false;
			synchronized (lock) {
				if (socket != null) {
					OutputStream out;
					out = socket.getOutputStream();
					if (out != null) {
						result = true;
					}
				}
			}
			return result;
		}

		@Override
		public void run() {
			// 255: no result yet, 1: connection failed, 2: connection timed out
			int errCode = 255;
			// A refused connection sleeps one second and retries, up to five attempts. A timeout
			// or any other error ends the loop at once, and a null listener ends run() without a
			// report.
			while (retryCount < 5) {
				if (owner.listener == null) return;
				try {
					retryCount++;
					Socket connecting;
					synchronized (lock) {
						connecting = socket = new Socket();
						socket.setTcpNoDelay(true);
						socket.setSendBufferSize(16384);
						Log.d("LVEncodedDataTransfer", "call socket connect()  mCaller: " + owner.caller);
					}
					// Connects outside the lock, so closeSocket neither waits for the attempt nor
					// misses the socket it has to close.
					connecting.connect(new InetSocketAddress(host, port), 10000);
					synchronized (lock) {
						Log.d("LVEncodedDataTransfer", "socket connected " + "tryNum: " + retryCount + " " + " mCaller: " + owner.caller);
						if (owner.listener != null) {
							// Success reports 0 and leaves the socket open for sendData.
							owner.listener.onConnectionResult(0);
							return;
						}
					}

				} catch (SocketTimeoutException e) {
					Log.e("LVEncodedDataTransfer", e.toString() + "> " + " mCaller: " + owner.caller);
					errCode = 2;
				} catch (ConnectTimeoutException e) {
					Log.e("LVEncodedDataTransfer", e.toString() + "> " + " mCaller: " + owner.caller);
					errCode = 2;
				} catch (ConnectException e) {
					Log.e("LVEncodedDataTransfer", e.toString() + "> " + " mCaller: " + owner.caller);
					if (retryCount < 5) {
						// wait for one sec then retry...
						try {
							Log.d("LVEncodedDataTransfer", "Server is not ready, will retry in 1sec " + "mConnectRetry: " + retryCount);
							Thread.sleep(1000);
							continue;
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
					}
					// Reached on the fifth refusal or when the retry sleep is interrupted.
					errCode = 1;
				} catch (Exception e) {
					Log.e("LVEncodedDataTransfer", e.toString() + "> " + " mCaller: " + owner.caller);
					e.printStackTrace();
					errCode = 1;
				}
				if (errCode != 255) {
					break;
				}
			} // while loop

			// A null socketThread means close() already ran, so the socket is closed without a
			// report. Otherwise the error code goes to the listener, with 255 becoming 1, and the
			// transfer is closed.
			if (owner.socketThread == null) {
				closeSocket();
			} else {
				if (errCode == 255) {
					errCode = 1;
				}
				if (owner.listener != null) owner.listener.onConnectionResult(errCode);
				owner.close();
			}
		}

		/**
		 * Writes the whole range and flushes while holding lock, so closeSocket waits for a write
		 * in progress.
		 */
		public synchronized void sendData(byte[] buffer, int offset, int byteCount) throws IOException {
			synchronized (lock) {
				if (socket.getOutputStream() != null) {
					socket.getOutputStream().write(buffer, offset, byteCount);
					socket.getOutputStream().flush();
				}
			}
		}
	}

	/**
	 * Single-consumer FIFO around an unbounded LinkedBlockingQueue: offer never waits for space,
	 * and run() takes items one by one and hands them to the consumer.
	 */
	final class TransferQueue<E> implements Runnable {
		private boolean stopped = false;

		private final TransferConsumer consumer;

		private final LinkedBlockingQueue<E> items = new LinkedBlockingQueue<E>();

		public TransferQueue(TransferConsumer consumer) {
			this.consumer = consumer;
		}

		/**
		 * Discards pending items. A run() already blocked in take() stays blocked until its thread
		 * is interrupted, which close() does.
		 */
		public final synchronized void stop() {
			stopped = true;
			items.clear();
		}

		public final synchronized void offer(E item) {
			// Items offered after stop are dropped, and an interrupted put is swallowed.
			if (stopped) return;
			try {
				items.put(item);
			} catch (InterruptedException e) {
			}
		}

		public final synchronized boolean isStopped() {
			return stopped;
		}

		public final synchronized int size() {
			return items.size();
		}

		@Override
		public final void run() {
			E item = null;
			try {
				while (!stopped) {
					item = items.take();
					if (item != null && consumer != null) consumer.consume(item);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			} finally {
				stopped = true;
			}
		}
	}

	class TransferConsumer {
		public void consume(Object data) {
			DataPacket packet = (DataPacket) data;
			if (packet == null) return;
			try {
				// A packet that arrives before the connection completes, or after the socket
				// closes, fails this check and is discarded.
				if ((packet != null) && (socketThread != null) && (!socketThread.isClosed()) && (socketThread.isConnected()) && (packet.getLength() > 0) && (packet.getData() != null)) {
					try {
						final int headerLen = 8;

						// Frame layout is a 4-byte length, a 4-byte timestamp and then the
						// payload. Example: 1000 bytes with timestamp 0x100000005 give the header
						// E8 03 00 00 05 00 00 00 and n = 1008.
						int n = packet.getLength() + headerLen;

						ByteArrayBuffer sendBuffer = new ByteArrayBuffer(n);

						ByteBuffer b = ByteBuffer.allocate(4);
						b.order(ByteOrder.LITTLE_ENDIAN);
						b.putInt(packet.getLength());
						sendBuffer.append(b.array(), 0, 4);

						long beginPTS = packet.getTimestamp();
						long nowMs = 0;
						// Clearing the upper 32 bits and the sign bit keeps the timestamp a
						// non-negative int.
						int maskedPts = (int) (beginPTS & 0x7fffffff);

						b = ByteBuffer.allocate(4);
						b.order(ByteOrder.LITTLE_ENDIAN);
						b.putInt(maskedPts);
						sendBuffer.append(b.array(), 0, 4);

						sendBuffer.append(packet.getData(), 0, packet.getLength());

						if (caller != null && caller.equalsIgnoreCase("video")) {
							videoFrameCount++;
						}

						// log the transmit delay every 100 video frames
						if (100 == videoFrameCount) {
							videoFrameCount = 0;

							nowMs = System.currentTimeMillis();
							nowMs &= 0x7fffffff;

							long uvcTxClock = nowMs + clockOffset;
							long ctsTxClock = maskedPts & 0x00000000ffffffffL;
							Log.d("LVEncodedDataTransfer", "DELAY_MEASUREMENT : RTP Tx  UVC = " + uvcTxClock + ", CTS = " + ctsTxClock + ", delay = " + (uvcTxClock - ctsTxClock));
						}

						if (socketThread.isSendable()) {
							// The timer is armed before the write and removed once the write
							// returns, so only a write blocking longer than 10 seconds fires the
							// timeout; the write itself is not cancelled.
							if (caller != null && caller.equalsIgnoreCase("audio")) {
								handler.sendEmptyMessageDelayed(1, 10000);
							}
							socketThread.sendData(sendBuffer.buffer(), 0, n);
							if (caller != null && caller.equalsIgnoreCase("audio")) {
								handler.removeMessages(1);
							}
						}
					} catch (IOException ioe) {
						ioe.printStackTrace();
						OnEncodedDataTransferListener writeListener = listener;
						close();
						if (writeListener != null) writeListener.onWriteResult(3);
					}
				}
			} catch (Exception err) {
			}
		}
	}

	public final boolean start() {
		boolean result = false;

		if (socketThread != null) {
			// setExecutor must be called before start() for the executor to be used.
			if (executor != null) {
				executor.execute(socketThread);
			} else {
				(new Thread(socketThread)).start();
			}

			queue = new TransferQueue<DataPacket>(new TransferConsumer());
			// A repeat start interrupts the previous queue thread, ending its blocked take(),
			// before the new one starts.
			if (queueThread != null) {
				queueThread.interrupt();
				queueThread = null;
			}
			queueThread = new Thread(queue, "TransferQueueThread");
			queueThread.start();

			result = true;
		}

		return result;
	}

	public final void close() {
		Log.d("LVEncodedDataTransfer", "close " + caller);

		if (queue != null) {
			if (!queue.isStopped()) {
				queue.stop();
			}
			// With queue null, later enqueueData calls drop their packets.
			queue = null;
		}

		if (queueThread != null) {
			queueThread.interrupt();
			queueThread = null;
		}

		if (handler != null) {
			// Cancels a pending audio timeout so it cannot fire after close.
			handler.removeCallbacksAndMessages(null);
		}

		if (socketThread != null) {
			socketThread.closeSocket();
			// Nulling socketThread tells a connect loop that is still running that close already
			// happened.
			socketThread = null;
		}

		// A null listener also ends SocketThread's retry loop at its next attempt.
		listener = null;

		Log.d("LVEncodedDataTransfer", "closed " + caller);
	}

	public final int getQueueSize() {
		// -1 means there is no queue, either before start() or after close().
		return (queue != null) ? queue.size() : -1;
	}

}
