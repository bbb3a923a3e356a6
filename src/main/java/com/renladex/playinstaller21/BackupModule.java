/*
 * Copies one configured file to a backup path on a background task and reports the outcome through
 * a local broadcast. The constructor reads the entry name and the input and output paths from an
 * XML element. backupFile then queues a task on AsyncTask's serial executor, so backups run one
 * after another in the order they were submitted. When a task finishes, it broadcasts an
 * "installResult" intent with the result code, the caller's request code and the index of the next
 * backup, which a receiver can use to start the following entry.
 */
package com.renladex.playinstaller21;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.Pair;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class BackupModule {
    protected static final String TAG = "PocketInstaller";

    private String name = "";
    private String inputFile = "";
    private String outputFile = "";
    /**
     * Used only to get the LocalBroadcastManager instance when a task finishes.
     */
    private Context context;

    /** Create new instance. */
    public BackupModule(Element element, Context cont) {
        context = cont;
        
        // Without the attribute, the name stays empty rather than null.
        if (element.hasAttribute("name"))
            name = element.getAttribute("name");

        // Get parameters values
        inputFile = getChildElementText(element, "InputFile");
        // A missing child element gives an empty string, not null, through getChildElementText.
        outputFile = getChildElementText(element, "OutputFile");
    }

    public String getName() {
        return name;
    }

    // Perform the backup
    public void backupFile(int requestCode, int index) {
        // Backup is performed asynchronously
        new BackupFileTask(requestCode, index).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new Pair<>(inputFile, outputFile));
    }


    private class BackupFileTask extends AsyncTask<Pair<String, String>, Integer, Integer> {
        int requestCode = 0;
        int backupIndex = 0;

        BackupFileTask(int requestCode, int backupIndex) {
            this.requestCode = requestCode;
            this.backupIndex = backupIndex;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Integer doInBackground(Pair<String, String>... fromTo) {
            // Response code, RESULT_OK for success.
            // RESULT_CANCELED for failure.
            int responseCode = Activity.RESULT_CANCELED;

            // Only the first pair is read; backupFile always passes exactly one.
            String fromPath = fromTo[0].first;
            String toPath = fromTo[0].second;

            boolean success = true;

            String backupPath = new File(toPath).getParent();
            // Creates any missing parent folders first, so opening the output stream does not fail
            // on a new backup location; the return value is ignored, so an existing folder is
            // fine.
            new File(backupPath).mkdirs();

            // Normal file transfer, the streams are closed however it ends
            try (InputStream from = new FileInputStream(fromPath);
                 OutputStream to = new FileOutputStream(toPath, false)) {

                byte[] buf = new byte[1024];

                // Read until no more bytes
                int len;
                // Copies in 1 KB chunks; a 2500-byte file takes reads of 1024, 1024 and 452 bytes
                // before read returns -1.
                while ((len = from.read(buf)) > 0) {
                    to.write(buf, 0, len);
                }
            } catch (FileNotFoundException e) {
                // A missing source leaves nothing to back up; a backup that can't be written fails
                Log.w(TAG, "Failed to backup: " + e);
                // Opening either stream can throw this, so checking the source tells the two cases
                // apart.
                success = !new File(fromPath).exists();
            } catch (IOException e) {
                Log.w(TAG, "Failed to backup: " + e);
                success = false;
            }

            if (success)
                responseCode = Activity.RESULT_OK;

            return responseCode;
        }

        // Update task info
        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        // Task done. Report the backup result.
        @Override
        protected void onPostExecute(Integer result) {
            // Send back intent result so that main thread will proceed with next file
            Intent returnIntent = new Intent("installResult");
            returnIntent.putExtra("resultCode", result);
            returnIntent.putExtra("requestCode", requestCode);
            // Sends the index advanced by one, so finishing backup 2 tells the receiver to go on
            // with backup 3.
            returnIntent.putExtra("nextBackupIndex", backupIndex + 1);
            LocalBroadcastManager.getInstance(context).sendBroadcast(returnIntent);
        }
    }

    //! Get a child element text
    private String getChildElementText(final Element element, final String tag_name) {
        return getChildElementText(element, tag_name, 0);
    }

    //! Get a child element text
    static String getChildElementText(final Element element, final String tag_name, int index) {
        // Returns empty for a null element or a negative index, so callers never get null.
        if (element == null || index < 0) {
            return "";
        }

        // Searches all descendants, not just direct children, and index picks among the matches in
        // document order.
        NodeList nodeList = element.getElementsByTagName(tag_name);

        if (nodeList == null || index >= nodeList.getLength()) {
            return "";
        }

        return nodeList.item(index).getTextContent();
    }
}
