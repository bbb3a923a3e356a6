package com.renladex.playinstaller21;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.w3c.dom.Element;

/** InstallerModule is the base of the modules listed in the installation file.
 *  A module reads its name and type from its element, works out its status and
 *  installs or uninstalls itself for PlayInstaller.
 */
public abstract class InstallerModule {

    public enum Status { NOT_INSTALLED, UPGRADE_POSSIBLE, UP_TO_DATE, ERROR };

    public enum Result { SUCCESS, FAILURE, PENDING_INTENT };

    // Set by the subclasses
    protected Status status = Status.ERROR;
    protected String name = "";
    protected String backupGroup = "";
    protected PlayInstaller playInstallerInstance = null;

    private String type = "";
    private Context context;

    /** Reads the module's name and type from its element. */
    public InstallerModule(Context cont, Element element) {
        context = cont;
        name = element.getAttribute("name");
        type = element.getAttribute("type");
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public Status getStatus() {
        return status;
    }

    public String getBackupGroup() {
        return backupGroup;
    }

    public abstract String getStatusStr();

    public abstract Result install(PlayInstaller playInstallerInstance, int requestCode);

    public abstract Result uninstall(PlayInstaller playInstallerInstance, int requestCode);

    //! Get a child element text
    protected String getChildElementText(final Element element, final String tag_name) {
        return BackupModule.getChildElementText(element, tag_name, 0);
    }

    //! Copy a file, creating the target's folders
    protected boolean copyFile(final String from, final String to) {
        new File(to).getAbsoluteFile().getParentFile().mkdirs();
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to, false)) {
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            return true;
        } catch (IOException e) {
            Log.w("PocketInstaller", "Failed to copy " + from + " to " + to + ": " + e);
            return false;
        }
    }

    //! Delete a file
    protected boolean deleteFile(final String path) {
        return new File(path).delete();
    }

    //! Delete the files in a directory, leaving the directory
    protected static boolean deleteDirectoryContents(final String dir) {
        File[] files = new File(dir).listFiles();
        if (files == null)
            return false;

        boolean deleted = true;
        for (File file : files) {
            deleted &= file.delete();
        }
        return deleted;
    }

    //! Announce a result (RESULT_OK or RESULT_CANCELED) to PlayInstaller as a local "installResult" broadcast
    protected void sendIntentResult(int requestCode, int result) {
        Intent returnIntent = new Intent("installResult");
        returnIntent.putExtra("resultCode", result);
        returnIntent.putExtra("requestCode", requestCode);
        LocalBroadcastManager.getInstance(context).sendBroadcast(returnIntent);
    }
}
