package com.drataza.lvgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CameramanManagerTest {

    @Test
    public void keepsTheOtherSlotsWhenOneLeavesAndRefusesAFourth() {
        // Room for three cameramen.
        CameramanManager manager = new CameramanManager(3);
        manager.add("10.0.0.2", new CachedName("a"));
        manager.add("10.0.0.3", new CachedName("b"));
        manager.add("10.0.0.4", new CachedName("c"));

        // A fourth is dropped without an error: it gets no index and the count stays 3.
        manager.add("10.0.0.5", new CachedName("d"));
        assertEquals(-1, manager.indexOf("10.0.0.5"));
        assertEquals(3, manager.activeCount());

        // Removing leaves index 1 empty; the others keep their slots.
        manager.remove("10.0.0.3");
        assertEquals(0, manager.indexOf("10.0.0.2"));
        assertEquals(2, manager.indexOf("10.0.0.4"));
        assertNull(manager.cidAt(1));

        // A newcomer fills the first free slot.
        manager.add("10.0.0.5", new CachedName("d"));
        assertEquals(1, manager.indexOf("10.0.0.5"));
    }
}
