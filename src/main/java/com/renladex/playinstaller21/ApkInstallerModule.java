package com.renladex.playinstaller21;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.util.Log;

import java.io.File;

import org.w3c.dom.Element;

/** ApkInstallerModule provides functionality for installing an APK file.
 *  The APK file is installed with the help of the PackageManager or internally.
 *
 *  Usage:
 *      Constructor:
 *          - Installer will check parameters and init status variable.
 *
 *      install:
 *          - Will call to install the APK file to system.
 *          - The installation is done asynchronously and the result will be
 *            provided as intent to onActivityResult.
 *
 *      uninstall:
 *          - Will call to uninstall the APK module.
 *          - The uninstall is done asynchronously and the result will be
 *            provided as intent to onActivityResult.
 */
public class ApkInstallerModule extends InstallerModule implements IPackageInstallationCallback {

    // Temporary file dir used for APK installation
    private static final String TMP_FILE_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + "/pocket/install";

    // Internal installation method
    private enum InstallMethod { INVALID, NORMAL, FALLBACK };
    /**
     * Shared by all instances and probed only once per process, by the first constructor. INVALID
     * means not probed yet.
     */
    private static InstallMethod internalInstallMethod = InstallMethod.INVALID;

    // Constructor inserted parameters
    private String fileName;
    private String extraParameters;

    private String installedVersion = "";
    private int installedVersionCode = 0;
    private String bundledVersion = "";
    private int bundledVersionCode = 0;
    private String packageName;

    private PackageInstaller packageInstaller = null;

    // Class constructor
    public ApkInstallerModule(Element element, final String baseDir, Context cont) {
        super(cont, element);

        // Get the parameters from the xml file.
        fileName = getChildElementText(element, "FileName");
        // Passed to the internal installer as the second task parameter. Empty when the tag is
        // missing.
        extraParameters = getChildElementText(element, "ExtraParameters");

        // If API is greater and equal to 6.0 then add option to give permissions. 
        // Automatically grant permissions instead of asking the user. 
        if (isGrantPermissionsAllowed(getAPIVersion()))
		extraParameters = extraParameters + " -g";

        // For debug print
        Log.i("PocketInstaller", "APIVersion: " + getAPIVersion());

        // Make internal install method check
        // It should use the NORMAL internal installer method. If not then use the PackageManager method
        if (internalInstallMethod == InstallMethod.INVALID) {
            // Uses a throwaway PackageInstaller that is never registered as a callback.
            if (checkInternalInstallMethod(cont))
                internalInstallMethod = InstallMethod.NORMAL;
            else
                internalInstallMethod = InstallMethod.FALLBACK;
        }

        // Check that file exist and analyze it to get the package name and versions
        if (!fileName.isEmpty()) {
            PackageManager pm = cont.getPackageManager();
            // Plain concatenation, so baseDir must end with a path separator.
            fileName = baseDir + fileName;
            try {
                // getPackageArchiveInfo returns null for an unreadable archive. The dereference
                // below then throws, and the catch sets ERROR.
                PackageInfo installPkgInfo = pm.getPackageArchiveInfo(fileName, 0);
                packageName = installPkgInfo.packageName;
                bundledVersion = installPkgInfo.versionName;
                bundledVersionCode = installPkgInfo.versionCode;
                status = Status.NOT_INSTALLED;
            }
            catch (Exception e) {
                Log.w("PocketInstaller", "Failed to find install package:" + name);
                packageName = "";
                bundledVersion = "Not found";
                bundledVersionCode = -1;
                status = Status.ERROR;
            }
		
            // Only look up the installed package when the archive gave a package name.
            if (status != Status.ERROR ) {
                try {
                    // Throws NameNotFoundException when the package is absent, which the catch
                    // maps to NOT_INSTALLED.
                    PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);

                    installedVersion = packageInfo.versionName;
                    installedVersionCode = packageInfo.versionCode;

                    // Check if the version is at at least the bundled version
                    if (installedVersionCode >= bundledVersionCode)
                        status = Status.UP_TO_DATE;
                    else
                        status = Status.UPGRADE_POSSIBLE;

                }
                catch (Exception e) {
                    installedVersion = "Not installed";
                    installedVersionCode = -1;
                    status = Status.NOT_INSTALLED;
                }

            }
        }

        // Empty when the attribute is absent.
        if (element.hasAttribute("backupGroup")) {
            backupGroup = element.getAttribute("backupGroup");
        }
        else {
            backupGroup = "";
        }
    }

    /**
     * This method returns the APIVersion of the Android device. It parses
     * the first two characters of the release string, e.g. "6.0" gives 6.
     * @return APIVersion
     */
    public static float getAPIVersion() {

        // Parses the release string, not SDK_INT. The first two characters are taken, so "6.0"
        // gives 6, "10" gives 10 and "4.4.2" gives 4.
        final String strAndroidVersion = Build.VERSION.RELEASE;
        float apiVersion = 0;

        try {
            apiVersion = Float.valueOf(strAndroidVersion.substring(0, Math.min(2,
                    strAndroidVersion.length())));
        } catch (NumberFormatException e) {
            // A release string that does not parse falls back to 1, which disables the "-g"
            // option.
            Log.e("Java", "error retrieving api version" + e.getMessage());
            // Default setting of api 1 if there is an exception
            apiVersion = 1;
        }
        return apiVersion;
    }

    // Get status in string format
    public String getStatusStr() {
        // Concatenate text to state what is in file and in ECU
        String status_str = "";
        if (status == Status.ERROR)
            status_str += "--- Install package unavailable";
        else {
            if (status == Status.NOT_INSTALLED)
                status_str += "--- Installed version: Not installed";
            else
                status_str += "--- Installed version:" + installedVersion + " (" + Integer.toString(installedVersionCode) + ")";

            status_str += "\n--- Available version:" + bundledVersion + " (" + Integer.toString(bundledVersionCode) + ")";
        }

        // Add to status
        status_str += "\n--- Status: ";
        // ERROR and any other status fall into the default branch.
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

    // Get the bundled (available) version code. 0 means not provided.
    public int getBundledVersionCode()  {
        return bundledVersionCode;
    }

    public String getBundledVersion() {
        return bundledVersion;
    }

    // Start installation
    public Result install(PlayInstaller playInstallerInstance, int requestCode) {
        // ERROR and unknown states return FAILURE without starting anything.
        Result res = Result.FAILURE;

        // Remember the caller instance
        this.playInstallerInstance = playInstallerInstance;

        // If not installed then install
        if ((status == Status.NOT_INSTALLED) || (status == Status.UPGRADE_POSSIBLE)) {
            if (internalInstallMethod == InstallMethod.NORMAL)
                res = installInternally(requestCode);
            else
                res = installWithPackageManager(playInstallerInstance, requestCode);
        }
        // If already installed
        else if (status == Status.UP_TO_DATE) {
            // Nothing is started and no result intent follows.
            res = Result.SUCCESS;
        }

        return res;
    }

    public Result uninstall(PlayInstaller playInstallerInstance, int requestCode) {
        Result res = Result.FAILURE;

        // Remember the caller instance
        this.playInstallerInstance = playInstallerInstance;

        // NOT_INSTALLED counts as success. ERROR returns FAILURE.
        if ((status != Status.NOT_INSTALLED) && (status != Status.ERROR)) {
            if (internalInstallMethod == InstallMethod.NORMAL)
                res = uninstallInternally(playInstallerInstance, requestCode);
            else
                res = uninstallWithPackageManager(playInstallerInstance, requestCode);
        }
        else if (status == Status.NOT_INSTALLED) {
            res = Result.SUCCESS;
        }
        return res;
    }

    // Cleaning up temporary stored files from APK installation
    public static boolean cleanup() {
        // Empties the copy directory used by both install paths.
        return deleteDirectoryContents(TMP_FILE_DIR);
    }

    //! Installation done with package manager (external)
    private Result installWithPackageManager(PlayInstaller playInstallerInstance, int requestCode) {
        Result res = Result.FAILURE;

        try {
            // Temporary store the file
            String tempFile = TMP_FILE_DIR + File.separator + new File(fileName).getName();
            // Copied to TMP_FILE_DIR so that the system installer or the FileProvider can read it.
            if (copyFile(fileName, tempFile)) {
                Uri packageURI;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // From API 24 a content URI from the FileProvider is needed
                    packageURI = FileProvider.getUriForFile(playInstallerInstance.getApplicationContext(),
                            getClass().getPackage().getName()+".fileprovider",
                            new File(tempFile));
                }
                else {
                    packageURI = Uri.fromFile(new File(tempFile));
                }
                Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                // Lets the installer read the content URI.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setData(packageURI);
                intent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
                // Makes the installer return its outcome to onActivityResult for requestCode.
                intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);

                // Start the activity waiting for result
                playInstallerInstance.startActivityForResult(intent, requestCode);

                // Result is returned asynchronously
                res = Result.PENDING_INTENT;
            }
            else {
                Log.w("PocketInstaller", "Could not install package: " + fileName);
            }
        }
        catch (Exception e) {
            // Any exception, such as a provider path not covering tempFile, yields FAILURE.
            Log.w("PocketInstaller", "install exception:" + e.getMessage());
        }

        return res;
    }

    //! Uninstall done with package manager (external)
    private Result uninstallWithPackageManager(PlayInstaller playInstallerInstance, int requestCode) {
        Result res = Result.FAILURE;

        try {
            Intent intent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE);
            intent.setData(Uri.parse("package:"+packageName));
            intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);

            // Start the activity waiting for result
            playInstallerInstance.startActivityForResult(intent, requestCode);

            // Result is returned asynchronously
            res = Result.PENDING_INTENT;
        }
        catch (Exception e) {
            Log.w("PocketInstaller", "uninstall exception:" + e.getMessage());

        }

        return res;
    }

    //! Installation done with internal functions (the "Normal" way)
    private Result installInternally(int reqId) {
        Result res = Result.FAILURE;

        // Temporary store the file
        String tempFile = TMP_FILE_DIR + File.separator + new File(fileName).getName();
        // SERIAL_EXECUTOR runs installs, uninstalls and backups one after another. Parameter order
        // must match doInBackground: the path first, then the extras.
        if (copyFile(fileName, tempFile)) {

            // Installation is done asynchronously
            new InstallApkTask(true, reqId).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, tempFile, extraParameters);

            // Result is returned asynchronously
            res = Result.PENDING_INTENT;
        }

        return res;
    }

    //! Uninstallation done with internal functions (the "Normal" way)
    private Result uninstallInternally(PlayInstaller playInstallerInstance, int reqId) {
        // Uninstallation is done asynchronously
        new InstallApkTask(false, reqId).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, packageName);

        // Result is returned asynchronously
        return Result.PENDING_INTENT;
    }

    /**
     * Runs the internal PackageInstaller off the main thread. The result is reported on the main
     * thread in onPostExecute.
     */
    private class InstallApkTask extends AsyncTask<String, Integer, Integer> {
        boolean isInstall = false;
        int requestCode = 0;

        // Initialization.
        InstallApkTask(boolean isInstall, int requestCode) {
            this.isInstall = isInstall;
            this.requestCode = requestCode;
        }

        // Start the task
        @Override
        protected void onPreExecute() {
        }

        // Perform installation task.
        @Override
        protected Integer doInBackground(String... parameters) {

            // Response code, RESULT_OK for success.
            // RESULT_CANCELED for failure.
            PackageInstaller packageInstaller = getPackageInstaller(playInstallerInstance.getApplicationContext());
            int responseCode = Activity.RESULT_CANCELED;
            // Holds the APK path when installing and the package name when uninstalling.
            String packageName = "";
            String extra = "";

            if (parameters.length >= 1)
                packageName = parameters[0];
            if (parameters.length >= 2)
                extra = parameters[1];

            Log.d("PocketInstaller", "Install package: " + packageName + " extraParameters:" + extra);

            if (isInstall) {
                if (packageInstaller.installApplication(packageName, extra))
                    responseCode = Activity.RESULT_OK;
            } else {
                if (packageInstaller.uninstallApplication(packageName))
                    responseCode = Activity.RESULT_OK;

            }

            return responseCode;
        }

        // Update task info
        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        // Task done. Handle the installation result.
        @Override
        protected void onPostExecute(Integer result) {
            sendIntentResult(requestCode, result);
        }
    }

    /**
     * Created lazily by the first task and reused, so register runs once per module.
     */
    private PackageInstaller getPackageInstaller(Context cont) {
        if (packageInstaller != null)
            return packageInstaller;

        packageInstaller = new PackageInstaller(cont);
        packageInstaller.register(this);
        return packageInstaller;
    }

    @Override
    public void pendingInstallations(String[] packageName) {
        for (String s : packageName) {
            Log.d("PocketInstaller", "Pending: " + s);
        }
    }

    @Override
    public void packageInstallationStatus(boolean b) {

    }

    public static boolean checkInternalInstallMethod(Context cont) {
        PackageInstaller packageInstaller = new PackageInstaller(cont);
        return packageInstaller.checkInstallMethod();
    }

    /**
     * From Android 6.0 runtime permissions can be granted at install time.
     */
    public static boolean isGrantPermissionsAllowed(float version) {
        // A parsed release of 6 or more (for example "6.0" gives 6) enables granting runtime
        // permissions at install time. "5.1" gives 5, which is false.
        return version >= 6.0;
    }
}
