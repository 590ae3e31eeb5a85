package com.drataza.lvgr;

import static org.junit.Assert.assertTrue;

import com.drataza.host.Host;
import com.drataza.host.HostCamera;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The cameraman (on the engine) that com.drataza.grouprecorder.DirectorScreenHost directs from the
 * director's screens, at the address the system property director.address names. .ci/two-hosts runs both.
 */
@RunWith(RobolectricTestRunner.class)
public class DirectedCameramanHost {
    /**
     * Callbacks add to this list from other threads while the test thread polls it, so it must
     * allow concurrent reads and writes.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    @Test
    public void followsTheDirectorsScreens() throws Exception {
        String director = System.getProperty("director.address");
        CameramanHost.join(director, events);
        assertTrue(Host.await(() -> events.contains("joined"), 120000));
        assertTrue(Host.await(() -> events.contains("command 256 2"), 60000));
        assertTrue(Host.await(() -> HostCamera.previewing().getParameters().getZoom() > 0, 30000));
        assertTrue(Host.await(() -> events.contains("focus"), 30000));
        // the director removes this cameraman from its slot
        assertTrue(Host.await(() -> events.contains("removed") && events.contains("exited"), 120000));
        // Cleared so the waits after rejoining match only the second join's events, not the first
        // join's "joined" and "exited".
        events.clear();
        // as its user does, a few seconds later (the director's screen shows the slot freed meanwhile)
        Host.await(() -> false, 5000);
        // Rejoins with the same, now empty, list: a join after being removed from the slot must
        // succeed.
        CameramanHost.join(director, events);
        assertTrue(Host.await(() -> events.contains("joined"), 60000));
        // the director ends the group
        assertTrue(Host.await(() -> events.contains("error ERROR_LOST_DIRECTOR") && events.contains("exited"), 120000));
    }
}
