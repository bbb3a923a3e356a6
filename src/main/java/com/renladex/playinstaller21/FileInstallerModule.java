package com.renladex.playinstaller21;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Locale;

import org.w3c.dom.Element;

/** FileInstallerModule provides functionality for installing file(s)
 *  Files are copied from the base directory to the destination location.
 *
 *  Usage:
 *      Constructor:
 *          - Files in the base directory are checked for existence and status is updated.
 *
 *      install:
 *          - Will call to copy internal file to the destination location.
 *          - The installation result will be provided as intent (onActivityResult).
 *
 *      uninstall:
 *          - Will call to remove the destination file.
 *          - The uninstall result will be provided as intent (onActivityResult).
 */
public class FileInstallerModule extends InstallerModule {

    // Constructor inserted parameters
    private String inputFile = "";
    private String inputFileMD5 = "";
    private String outputFile = "";
    private String outputFileMD5 = "";
    private String displayType;

    /** Class constructor. */
    public FileInstallerModule(Element element, final String baseDir, Context cont) {
        super(cont, element);

        // Make the complete input file name
        inputFile = baseDir + getChildElementText(element, "InputFile");

        // An empty hash means the file could not be read and serves as the existence test.
        inputFileMD5 = calcFileMD5(inputFile);

        if (!inputFileMD5.isEmpty()) {
            // If we can calculate MD5 then we know that file exist
            outputFile = getChildElementText(element, "OutputFile");

            // The output path is used as given, without baseDir.
            outputFileMD5 = calcFileMD5(outputFile);

            if (outputFileMD5.isEmpty()) {
                // File does not exist
                status = Status.NOT_INSTALLED;
            }
            else if (!outputFileMD5.equals(inputFileMD5)) {
                // File does exist but with different MD5
                status = Status.UPGRADE_POSSIBLE;
            }
            else {
                // File exist with same MD5
                status = Status.UP_TO_DATE;
            }
        }
        else {
            // The source file is not existing
            Log.d("PocketInstaller", "Failed to find input file:" + inputFile);
            status = Status.ERROR;
        }
    }

    //! Get status in string format
    public String getStatusStr() {
        // Concatenate text to state what is in file and in ECU
        String status_str = "";
        if (status == Status.ERROR)
            status_str += "--- Install package unavailable";
        else {
            if (status == Status.NOT_INSTALLED)
                status_str += "--- Installed version: Not installed";
            else
                status_str += "--- Installed version: " + outputFileMD5;

            status_str += "\n--- Available version: " + inputFileMD5;
        }

        // Add to status
        status_str += "\n--- Status: ";
        switch (status) {
            default:
                status_str += "Installation not possible";
                break;
            case UP_TO_DATE:
                status_str += "Up to date";
                break;
            case UPGRADE_POSSIBLE:
                status_str += "Upgrade possible";
                break;
            case NOT_INSTALLED:
                status_str += "Installation possible";
                break;
        }

        return status_str;
    }

    // Start installation
    public Result install(PlayInstaller playInstallerInstance, int requestCode) {
        Result res = Result.FAILURE;

        // Remember the caller instance
        this.playInstallerInstance = playInstallerInstance;

        // If not installed or outdated then copy the file
        if ((status == Status.NOT_INSTALLED) || (status == Status.UPGRADE_POSSIBLE)) {
            // A failed copy returns FAILURE and sends no result intent.
            if (copyFile(inputFile, outputFile)) {
                // Report done with success code
                res = Result.PENDING_INTENT;
                // The result is sent immediately, but PENDING_INTENT is returned so callers handle
                // it like the asynchronous APK path.
                sendIntentResult(requestCode, Activity.RESULT_OK);
            }
        }
        // Already installed
        else if (status == Status.UP_TO_DATE) {
            res = Result.SUCCESS;
        }

        return res;
    }

    public Result uninstall(PlayInstaller playInstallerInstance, int requestCode) {
        Result res = Result.FAILURE;

        // Remember the caller instance
        this.playInstallerInstance = playInstallerInstance;

        // Check if the file is installed
        if ((status != Status.NOT_INSTALLED) && (status != Status.ERROR)) {
            // A failed delete returns FAILURE and sends no result intent.
            if (deleteFile(outputFile)) {
                // Report done with success code
                res = Result.PENDING_INTENT;
                sendIntentResult(requestCode, Activity.RESULT_OK);
            }
        }
        // Already uninstalled
        else if (status == Status.NOT_INSTALLED) {
            res = Result.SUCCESS;
        }

        return res;
    }

    //! Calculate the MD5 Sum of the specified file.
    private String calcFileMD5(final String path) {
        String ret = "";

        try (InputStream fin = new FileInputStream(path)) {
            byte[] buffer = new byte[1024];
            MessageDigest md5Hash = MessageDigest.getInstance("MD5");

            int size = 0;
            // read returns -1 at end of stream. A zero-length read is skipped.
            while (size != -1) {
                size = fin.read(buffer);
                if (size > 0)
                    md5Hash.update(buffer, 0, size);
            }

            byte[] digest = md5Hash.digest();
            for (int i = 0; i < digest.length; ++i) {
                // Adding 0x100 forces three hex digits, and substring(1) keeps two with any
                // leading zero. For example, 0x0A becomes "10a" and then "0a", giving 32
                // characters in all.
                ret += Integer.toString((digest[i] & 0xff) + 0x100, 16).substring(1);
            }
        } catch (Exception e) {
            Log.d("PocketInstaller", "Failed to calc MD5 of file:" + path);
            ret = "";
        }

        return ret.toUpperCase(Locale.getDefault());
    }
}
