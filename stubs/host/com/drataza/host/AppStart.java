/*
 * The start command: runs the app in Robolectric (its host here) from the launcher, follows the
 * Intents it fires, prints the screen's visible texts and saves a PNG of it.
 *   mvn -B -q test -Dtest=AppStart [-Dstart.activity=CLASS] [-Dstart.extras=key=value,...] [-Dstart.png=FILE]
 */
package com.drataza.host;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Device.setUp();
        Intent intent = Host.launcherIntent();
        String activity = System.getProperty("start.activity", "");
        if (!activity.isEmpty()) {
            intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), activity);
            for (String extra : System.getProperty("start.extras", "").split(",")) {
                int eq = extra.indexOf('=');
                if (eq > 0) {
                    intent.putExtra(extra.substring(0, eq), extra.substring(eq + 1));
                }
            }
        }
        Activity screen = Host.start(intent);
        String png = System.getProperty("start.png", "target/screen.png");
        Host.savePng(screen, png);
        System.out.println("=== " + screen.getClass().getName() + " ===");
        for (String text : Host.visibleTexts(screen)) {
            System.out.println(text);
        }
        System.out.println("=== PNG: " + png + " ===");
    }
}
