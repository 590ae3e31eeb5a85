/*
 * Host setup: the application object Robolectric creates for the start command and every test
 * (robolectric.properties). It sets up what the phone and its installer provide.
 */
package com.drataza.host;

import android.app.Application;

import java.io.File;

public class HostApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // the installer unpacks the app's native libraries here (built by the pom from stubs/host/native)
        getApplicationInfo().nativeLibraryDir = new File("target/native").getAbsolutePath();
        Device.setUp();
    }
}
