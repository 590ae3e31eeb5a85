/*
 * Runs one peer's chat session over a socket: run() builds object streams, then reads ChatMessage
 * objects in a loop and posts each one to the Handler. The session first announces itself with
 * MSG_CHAT_MANAGER, at once for a non-initiator and only on the peer's 769 signal for an
 * initiator. sendData writes on the caller's thread. Read failures reach the chat listener as
 * status 1 unless the session was stopped, and once run() passes its opening check, every exit
 * schedules a one-time teardown of streams, socket and clientIp.
 */
package com.drataza.lvgr;

import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class LVChatManager implements Runnable {

	private Socket socket = null;

	private ObjectInputStream mInputStream = null;

	private ObjectOutputStream mOutputStream = null;

	private final Handler handler;

	private boolean initiator = false;

	/**
	 * Set once, so the teardown runs at most once however many paths call scheduleClose.
	 */
	private boolean closeScheduled = false;

	private boolean stopped = false;

	private final Object lock = new Object();

	private CachedName cachedName = null;

	LVChatManager(String ip, Socket s, Handler h) {
		this(ip, s, h, false);
	}

	LVChatManager(String ip, Socket s, Handler h, boolean init) {
		clientIp = ip;
		socket = s;
		handler = h;
		initiator = init;
	}

	/**
	 * Hands teardown to a fresh one-thread executor so callers, the read thread included, return
	 * without waiting on the closes; the task shuts its own executor down at the end.
	 */
	private void scheduleClose() {
		synchronized (lock) {
			stopped = true;
			if (!closeScheduled) {
				closeScheduled = true;

				final ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 1L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
				executor.execute(new Runnable() {
					@Override
					public final void run() {
						if (mInputStream != null) {
							try {
								mInputStream.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						mInputStream = null;

						if (mOutputStream != null) {
							try {
								mOutputStream.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						mOutputStream = null;

						if (socket != null) {
							if (!socket.isClosed()) {
								try {
									socket.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
							socket = null;
						}

						// After teardown getClientIp returns null.
						clientIp = null;

						if (!executor.isShutdown()) {
							executor.shutdownNow();
						}
					}
				});
			}
		}
	}

	public interface OnChatListener {
		public void onChatResult(int status);
	}

	private String clientIp;

	private OnChatListener chatListener = null;

	public final String getClientIp() {
		return clientIp;
	}

	public final void setChatListener(OnChatListener chatListener) {
		this.chatListener = chatListener;
	}

	public final void setCachedName(CachedName cachedName) {
		this.cachedName = cachedName;
	}

	final public void sendData(ChatMessage data) {
		if (data != null) {
			Log.d("LVChatManager", "> sendData() [Signal] = " + Integer.toHexString(data.getSignal()));
			// Read once: the close executor may null these fields at any time.
			final Socket s = socket;
			final ObjectOutputStream out = mOutputStream;
			// A missing or closed socket triggers teardown instead of a write; write errors are
			// only logged.
			if (s == null || s.isClosed()) {
				scheduleClose();
				return;
			}

			try {

				// Until run() has created the output stream, messages are dropped without notice.
				if (out != null) {
					Log.e("LVChatManager", "> Send Data");
					out.writeObject(data);
					out.flush();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public final void stop() {
		synchronized (lock) {
			// Setting stopped first keeps the read failure caused by the teardown from being
			// reported as an error.
			stopped = true;
			scheduleClose();
		}
	}

	public final boolean isStopped() {
		return stopped;
	}

	public final CachedName getCachedName() {
		return cachedName;
	}

	/**
	 * Accepts a serialized class name when, after stripping array brackets and an L...; wrapper,
	 * its package is this class's package, java.lang or java.util; a lone letter left over is a
	 * primitive type. Example: "[Ljava.lang.String;" becomes java.lang.String with package
	 * java.lang, so it is accepted, and "[I" leaves I, so it is accepted too.
	 */
	private static boolean isAcceptedClass(String name) {
		String n = name;
		while (n.startsWith("[")) {
			n = n.substring(1);
		}
		if (n.length() == 1) return true;
		if (n.startsWith("L") && n.endsWith(";")) n = n.substring(1, n.length() - 1);
		int dot = n.lastIndexOf('.');
		String pkg = (dot == -1) ? "" : n.substring(0, dot);
		String own = LVChatManager.class.getName();
		String ownPkg = own.substring(0, Math.max(own.lastIndexOf('.'), 0));
		return pkg.equals(ownPkg) || pkg.equals("java.lang") || pkg.equals("java.util");
	}

	@Override
	public final void run() {
		if ((socket == null) || (socket.isClosed()) || stopped) {
			Log.e("LVChatManager", "run() : Socket is closed");
			return;
		}
		try {
			// The output stream comes first because the ObjectInputStream constructor blocks until
			// the peer's stream header arrives. With each side writing its header before it reads,
			// neither end waits forever.
			mOutputStream = new ObjectOutputStream(socket.getOutputStream());

			mInputStream = new ObjectInputStream(socket.getInputStream()) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					// A rejected class throws InvalidClassException, which ends the session
					// through the catch below.
					if (!isAcceptedClass(desc.getName())) {
						throw new InvalidClassException(desc.getName(), "Unexpected class in chat stream");
					}
					return super.resolveClass(desc);
				}
			};

			boolean initSignalSent = false;

			// 1025: connection ready, 1026: received data
			if (!initiator) {
				handler.obtainMessage(Cameraman.MSG_CHAT_MANAGER, this).sendToTarget();
				initSignalSent = true;
			}

			while ((socket != null) && (!socket.isClosed()) && !stopped && mInputStream != null) {
				try {
					ChatMessage data = null;
					Object object = mInputStream.readObject();

					if (object instanceof ChatMessage) {
						data = (ChatMessage) object;

						// the initiator reports readiness once the peer's 0x301 signal arrives
						if (!initSignalSent && initiator && (data != null) && data.getSignal() == 769) {
							handler.obtainMessage(Cameraman.MSG_CHAT_MANAGER, this).sendToTarget();
							initSignalSent = true;
						}

						// Every ChatMessage, the 769 one included, is posted with both args set to
						// -1; other object types are ignored.
						handler.obtainMessage(Cameraman.MSG_SIGNAL, -1, -1, data).sendToTarget();
					}

				} catch (Exception e) {
					Log.e("LVChatManager", e.toString() + " /  clientIP :" + clientIp);
					e.printStackTrace();

					// Skipped when stopped, since stop() closes the stream under readObject and
					// the resulting exception is expected.
					if (!stopped && (chatListener != null)) {
						chatListener.onChatResult(1);
					}
					return;
				}
			}
		} catch (Exception e) {
			Log.e("LVChatManager", e.toString() + " /  clientIP :" + clientIp);
			e.printStackTrace();

			if (!stopped && (chatListener != null)) {
				chatListener.onChatResult(1);
			}
		} finally {
			scheduleClose();
		}
	}

}
