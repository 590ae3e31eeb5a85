package com.drataza.lvgr;

import static org.junit.Assert.assertTrue;

import java.net.DatagramSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NtpRequestTest {

    @Test
    public void theWorkerAnswersTheRequestWithItsClock() throws Exception {
        int port;
        // Takes a free port and releases it so the worker can bind the same number.
        try (DatagramSocket probe = new DatagramSocket(0)) {
            port = probe.getLocalPort();
        }
        CameramanWorker worker = new CameramanWorker(port, state -> { });
        new Thread(worker).start();
        final BlockingQueue<Long> offsets = new LinkedBlockingQueue<>();
        new Thread(new NtpRequest("localhost", port, new NtpRequest.NtpCallback() {
            @Override
            public void onNtpClientTime() {
            }

            @Override
            public void onNtpServerTime(long offset) {
                offsets.add(offset);
            }
        })).start();
        try {
            // Both ends share this machine's clock.
            Long offset = offsets.poll(10, TimeUnit.SECONDS);
            // null means no answer within 10 seconds. Since both ends read one clock, the offset
            // must be near zero.
            assertTrue(offset != null && Math.abs(offset) <= 5);
        } finally {
            // Cancelled in finally so the worker is stopped even when an assertion fails.
            worker.cancel();
        }
    }
}
