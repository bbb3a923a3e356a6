/*
 * Stand-in for the phone's OBB mounting (not part of the app). Robolectric's StorageManager
 * can't mount an expansion file, so this shadow treats it as a zip: mountObb unpacks it into
 * a folder and reports MOUNTED to the listener, or ERROR_COULD_NOT_MOUNT when it isn't a
 * readable zip; getMountedObbPath gives that folder back. Registered in robolectric.properties.
 */
package com.renladex.playinstaller21.phone;

import android.os.Handler;
import android.os.Looper;
import android.os.storage.OnObbStateChangeListener;
import android.os.storage.StorageManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowStorageManager;

@Implements(StorageManager.class)
public class ObbStorageShadow extends ShadowStorageManager {

    private final Map<String, String> mounted = new HashMap<>();

    @Implementation
    protected boolean mountObb(final String rawPath, String key, final OnObbStateChangeListener listener) {
        File root = new File(RuntimeEnvironment.getApplication().getCacheDir(), "obb/" + new File(rawPath).getName());
        int state = OnObbStateChangeListener.MOUNTED;
        try (ZipFile zip = new ZipFile(rawPath)) {
            for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements(); ) {
                ZipEntry entry = entries.nextElement();
                File target = new File(root, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                target.getParentFile().mkdirs();
                try (InputStream in = zip.getInputStream(entry)) {
                    Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
            mounted.put(rawPath, root.getPath());
        } catch (IOException e) {
            state = OnObbStateChangeListener.ERROR_COULD_NOT_MOUNT;
        }
        // Like the phone, the listener hears of it later, on the main thread.
        final int finalState = state;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onObbStateChange(rawPath, finalState);
            }
        });
        return true;
    }

    @Implementation
    protected String getMountedObbPath(String rawPath) {
        return mounted.get(rawPath);
    }
}
