package com.drataza.lvgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServerThreadTest {

    @Test
    public void chatMessagesGoBothWaysBetweenServerAndClient() throws Exception {
        // One looper thread delivers both sides' messages to their queues.
        HandlerThread looper = new HandlerThread("chat");
        looper.start();
        BlockingQueue<Message> server = new LinkedBlockingQueue<>();
        BlockingQueue<Message> client = new LinkedBlockingQueue<>();
        int port;
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        ServerThread serverThread = new ServerThread(into(looper, server), port);
        serverThread.start();
        ClientSocketHandler clientSocket = new ClientSocketHandler(into(looper, client), new CachedName("cam"), "localhost", port);
        clientSocket.start();
        try {
            // The client first reports its chat manager (1025); only then can it send the 769
            // carrying its name.
            LVChatManager clientChat = (LVChatManager) next(client, 1025);
            clientChat.sendData(new ChatMessage(clientChat.getClientIp(), 769, clientChat.getCachedName()));

            // The server reports the connection on the first 769, keyed by the cid the client sends.
            LVChatManager serverChat = (LVChatManager) next(server, 1025);
            ChatMessage login = (ChatMessage) next(server, 1026);
            assertEquals(769, login.getSignal());
            assertEquals("cam", ((CachedName) login.getData()).getValue());
            assertEquals(login.getCid(), serverChat.getClientIp());

            serverChat.sendData(new ChatMessage(serverChat.getClientIp(), 770, 8988));
            ChatMessage assign = (ChatMessage) next(client, 1026);
            assertEquals(770, assign.getSignal());
            assertEquals(8988, assign.getData());
        } finally {
            // Shut down in order: the client first, then the server, then the looper both handlers
            // post to.
            clientSocket.close();
            serverThread.shutdown();
            looper.quit();
        }
    }

    private static Handler into(HandlerThread looper, final BlockingQueue<Message> queue) {
        return new Handler(looper.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Copied because the looper recycles msg once handleMessage returns; queuing the
                // original would leave an emptied message.
                queue.add(Message.obtain(msg));
            }
        };
    }

    private static Object next(BlockingQueue<Message> queue, int what) throws InterruptedException {
        // Fails the test after 10 seconds without a message, or when the message's what differs.
        Message msg = queue.poll(10, TimeUnit.SECONDS);
        assertNotNull(msg);
        assertEquals(what, msg.what);
        return msg.obj;
    }
}
