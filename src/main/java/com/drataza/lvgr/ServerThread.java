package com.drataza.lvgr;

import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The director's control-channel server. Each accepted connection gets its own LVChatManager,
 * keyed by the cameraman's address, which posts 1025 (on the first 769) and 1026 to the handler.
 */
final class ServerThread extends Thread {
	private static final String TAG = "LVServerThread";

	private final Handler handler;
	private final ServerSocket serverSocket;
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final List<LVChatManager> chatManagers = new ArrayList<LVChatManager>();

	ServerThread(Handler handler, int port) throws IOException {
		this.handler = handler;
		this.serverSocket = new ServerSocket(port);
	}

	@Override
	public void run() {
		while (!serverSocket.isClosed()) {
			try {
				Socket socket = serverSocket.accept();
				// The cameraman's cid is its own local address, which is this socket's remote one.
				String clientIp = socket.getInetAddress().getHostAddress();
				Log.i(TAG, "client connected: " + clientIp);
				LVChatManager chatManager = new LVChatManager(clientIp, socket, handler, true);
				synchronized (chatManagers) {
					chatManagers.add(chatManager);
				}
				executor.execute(chatManager);
			} catch (IOException e) {
				if (!serverSocket.isClosed()) {
					Log.e(TAG, e.toString());
				}
			}
		}
	}

	/**
	 * Stops accepting and closes every connection.
	 */
	final void shutdown() {
		try {
			serverSocket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		synchronized (chatManagers) {
			for (LVChatManager chatManager : chatManagers) {
				chatManager.stop();
			}
			chatManagers.clear();
		}
		executor.shutdownNow();
	}
}
