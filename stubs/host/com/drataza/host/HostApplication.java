/*
 * Host setup: the application object Robolectric creates for the start command and every test
 * (robolectric.properties). It sets up what the phone and its installer provide.
 */
package com.drataza.host;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

public class HostApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // the installer unpacks the app's native libraries here (built by the pom from stubs/host/native)
        getApplicationInfo().nativeLibraryDir = new File("target/native").getAbsolutePath();

        // the shared storage (one per host), mounted and empty at each start: DCIM and the other public folders lie in its root
        File storage = new File(System.getProperty("host.storage", "target/sdcard")).getAbsoluteFile();
        delete(storage);
        storage.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(storage.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // its size and free space, as the phone's file system reports them
        ShadowStatFs.registerStats(storage, blocks(storage.getTotalSpace()), blocks(storage.getFreeSpace()),
                blocks(storage.getUsableSpace()));
        Device.setUp();

        // the battery service's sticky state: full
        sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 100).putExtra(BatteryManager.EXTRA_SCALE, 100));

        // the media provider, and the media scanner that indexes the files it is told of
        final MediaStoreProvider media = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        IntentFilter scan = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        scan.addDataScheme("file");
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                media.scan(new File(intent.getData().getPath()));
            }
        }, scan);

        // the media player reads each source's duration from its file (a path or a file Uri)
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                File file = new File(Uri.parse(ReflectionHelpers.<String>getField(source, "dataSource")).getPath());
                return file.isFile() ? new ShadowMediaPlayer.MediaInfo((int) MediaStoreProvider.durationMs(file), 0) : null;
            }
        });
        // and keeps to its states as a device's does (a call out of turn is an error, not a seek)
        ShadowMediaPlayer.setCreateListener((player, shadow) ->
                shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
    }

    private static int blocks(long bytes) {
        return (int) Math.min(Integer.MAX_VALUE, bytes / ShadowStatFs.BLOCK_SIZE);
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
