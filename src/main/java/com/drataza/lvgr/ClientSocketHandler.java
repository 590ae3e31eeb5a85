/*
 * Opens a TCP connection to the configured host and port and, once connected, hands the socket to
 * an LVChatManager that runs on a single-thread executor. run() does the connecting: timeouts end
 * it at once, while other failures are retried up to three times. When no connection is made,
 * run() reports a result code to the join-error listener and then calls close(). close() is
 * synchronized and stops the chat manager before it shuts the executor down and closes the socket.
 */
package com.drataza.lvgr;

import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.conn.ConnectTimeoutException;

/**
 * Client socket handler for connecting with server
 * 
 */
final class ClientSocketHandler extends ClientSocketEvents {

    private LVChatManager chatManager;
    private Socket socket = null;
    private JoinErrorListener connectionListener = null;
    /**
     * One worker thread with an unbounded queue, so chat manager tasks run one at a time on that
     * thread.
     */
    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>());

    private final Handler handler;
    private final CachedName cachedName;
    private final String host;
    private final int port;

    /**
     * Construct client socket
     * 
     * @param handler Handler
     * @param cachedName Name passed to the chat manager
     * @param host Host address
     * @param port Host port
     */
    ClientSocketHandler(Handler handler, CachedName cachedName, String host, int port) {
        this.handler = handler;
        this.cachedName = cachedName;
        this.host = host;
        this.port = port;
    }

    /**
     * Close client socket.
     */
    @Override
    public final synchronized void close() {
        // The manager is stopped only if it is still running, then nulled so a second close()
        // skips this step.
        if (this.chatManager != null) {
            if (!this.chatManager.isStopped()) {
                this.chatManager.stop();
            }
            this.chatManager = null;
        }

        // shutdownNow interrupts the running chat manager task and drops any queued ones.
        if (this.executor != null && !this.executor.isShutdown()) {
            this.executor.shutdownNow();
        }

        if (this.socket != null) {
            if (!this.socket.isClosed()) {
                try {
                    this.socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            this.socket = null;
        }
    }

    /**
     * Set listener for join errors
     * 
     * @param listener Listener instance for join errors
     */
    @Override
    public final void setListener(JoinErrorListener listener) {
        this.connectionListener = listener;
    }

    @Override
    public void run() {
        int connectCount = 0;
        // 201 is the value the final check treats as success; the catches overwrite it with 203
        // for timeouts and 202 for any other failure.
        int result = 201;
        final String TAG = "LVClientSocketHandler";

        // Only the general-exception path loops. For example, three refused connections leave
        // connectCount at 3 and result at 202, and the listener receives 202.
        while (connectCount < 3) {
            /**
             * Create a client socket with the host, port, and timeout
             * information.
             */
            this.socket = new Socket();
            try {
                // Binding to null lets the system pick an ephemeral port and a local address
                // before connecting.
                this.socket.bind(null);
                Log.i(TAG, "client-socket binded.");

                // A 10000 ms connect timeout; if it expires, SocketTimeoutException is raised and
                // handled below.
                this.socket.connect(new InetSocketAddress(this.host, this.port), 10000);
                Log.i(TAG, "client-socket connected.");

                // The local address of the connected socket is given to the chat manager as this
                // client's IP.
                String clientBindIp = this.socket.getLocalAddress().getHostAddress();
                this.chatManager = new LVChatManager(clientBindIp, socket, this.handler);

                chatManager.setCachedName(this.cachedName);

                executor.execute(chatManager);

                result = 201;
                break;
            } catch (SocketTimeoutException e) {
                Log.e(TAG, e.toString());
                result = 203;
                break;
            } catch (ConnectTimeoutException e) {
                Log.e(TAG, e.toString());
                result = 203;
                break;
            } catch (Exception e) {
                e.printStackTrace();
                result = 202;
                try {
                    Log.e(TAG, ">> ClientSocket connection times:" + connectCount);
                    // Waits 1 s before the next attempt, which opens a new Socket.
                    Thread.sleep(1000);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                    // Interrupted: keep the flag and stop retrying.
                    Thread.currentThread().interrupt();
                    // Leaving the loop here keeps result at 202, so the listener is notified and
                    // close() runs.
                    break;
                }

                connectCount++;
            }
        }

        if (result != 201) {
            // Join error case
            if (this.connectionListener != null) {
                this.connectionListener.onJoinError(result);
            }

            close();
        }
    }
}
