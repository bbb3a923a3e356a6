/*
 * Drives a step-by-step install or uninstall of a list of modules described by an installation
 * XML, inside a single Activity. onCreate mounts the first APK expansion file. The mount callback
 * checks runtime permissions, then resumeObbMountCallback reads the XML, loads the modules and
 * registers a local "installResult" receiver that feeds every step back into onActivityResult. An
 * operation starts with a broadcast for request code 999, which runs the pre-installation
 * commands. Module i is then handled under request code 1000+i, moving through the installSubState
 * steps and running module work on worker threads. Request code 1000+size ends the operation with
 * post-installation commands and a result dialog.
 */
package com.renladex.playinstaller21;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Document;

public class PlayInstaller extends Activity implements ObbMountCallback {
  public static final String TAG = "PocketInstaller";
  /**
   * Path of an optional installation.xml under external storage in Android/data/<this
   * package>/files; when it exists it is read instead of the bundled raw resource, both here and
   * in readInstallScript.
   */
  public static final String
    ALTERNATIVE_INSTALLATION_FILE = Environment.getExternalStorageDirectory().getAbsolutePath()
      + "/Android/data/" + PlayInstaller.class.getPackage().getName() + "/files/installation.xml";

  /**
   * Action of the cross-app broadcast that starts an install or uninstall with no confirmation
   * dialog; the receiver in onCreate reads its "operation" extra.
   */
  public static final String SEND_OPERATION_INTENT = "android.intent.action.pocketinstaller.SEND_OPERATION";
  // Signature permission that a sender of the operation broadcast must hold
  public static final String SEND_OPERATION_PERMISSION = "com.renladex.playinstaller21.permission.SEND_OPERATION";
  /**
   * Receiver for SEND_OPERATION_INTENT, registered in onCreate with SEND_OPERATION_PERMISSION and
   * unregistered in onDestroy.
   */
  private BroadcastReceiver broadcastReceiver;

  /**
   * NONE means idle; every button handler, the external receiver and onResume act only in NONE,
   * and the final module result sets it back to NONE.
   */
  private enum InstallMode {NONE, PREINSTALLING, INSTALLING, UNINSTALLING};
  /**
   * Step of the module currently being processed. In install mode it goes BACKUP, then
   * INSTALL_REPLACE; if the replacement fails it goes UNINSTALL and then INSTALL. In uninstall
   * mode UNINSTALL marks a module not yet started and BACKUP marks one whose uninstall was
   * launched.
   */
  private enum InstallSubState {BACKUP, INSTALL_REPLACE, UNINSTALL, INSTALL};
  /**
   * Loaded by readInstallScript; a module's position i here fixes its request code as
   * INSTALL_MODULE_REQUEST + i.
   */
  private List<InstallerModule> installerModules = null;

  /**
   * Keyed by group name from the XML; only the groups listed in preInstallationGroups are run, in
   * that list's order.
   */
  private HashMap<String, List<ShellCommand>> preInstallationCommandMap = null;
  /**
   * Backup group name to its ordered backup modules; handleBackups picks an entry by the
   * "nextBackupIndex" extra.
   */
  private HashMap<String, List<BackupModule>> backupModuleMap = null;

  /**
   * Keyed by group name; only groups in postInstallationGroups run, and only after an install.
   */
  private HashMap<String, List<ShellCommand>> postInstallationCommandMap = null;
  private InstallMode installMode = InstallMode.NONE;
  private InstallerModule currentModule;
  private TextView statusTextView = null;
  private TextView operationsTextView = null;
  private Button installButton = null;
  private Button uninstallButton = null;
  private Button rebootButton = null;
  private InstallUtil installUtil = null;
  /**
   * Both flags are set in resumeObbMountCallback; together they decide useODM and useCFG.
   */
  private boolean isSupportedDevice = false;
  private boolean isTemsified = false;
  /**
   * Passed to getInstallModules, so they must be set before readInstallScript runs.
   */
  private boolean useODM = false;
  private boolean useCFG = false;
  private ProgressDialog progressDialog = null;
  private InstallSubState installSubState;
  /**
   * Module indices (request code minus INSTALL_MODULE_REQUEST) that have reported a failed step;
   * the operation counts as successful only if this is empty at the end.
   */
  private List<Integer> failedModules;
  /**
   * Amount the next proceedInstall adds to the progress bar. It is taken from each result's
   * "progressInc" extra, which defaults to 1, and set to 0 after a synchronous SUCCESS.
   */
  private int progressInc = 1;
  private final int PRESS_INSTALL_REQUEST = 998;
  /**
   * 999 starts an operation and runs the pre-installation commands. Module i uses 1000+i, and
   * 1000+size signals completion; for example, with 3 modules the codes are 1000, 1001 and 1002,
   * and 1003 finishes.
   */
  private final int INSTALL_PREINSTALL_REQUEST = 999;
  private final int INSTALL_MODULE_REQUEST = 1000;
  private final String restartMsg = "Please restart TEMS Pocket Installer and try again";
  /**
   * Filled by checkSupportedDevice in resumeObbMountCallback from the XML, and read by the
   * pre/post routines and getInstallModules.
   */
  private List<String> preInstallationGroups;
  private List<String> postInstallationGroups;
  private List<String> specificModuleList;
  /**
   * Root of the mounted expansion file as given by the mount callback; null until the mount
   * succeeds, which is why onResume checks it.
   */
  private String installFilesRoot;
  /**
   * Local receiver for "installResult" broadcasts that turns each into an onActivityResult call,
   * so module steps and real activity results go through one path.
   */
  private BroadcastReceiver handler;
  private IntentFilter receiveFilter;

  /**
   * Loads the layout, then starts an asynchronous mount of the first expansion file; loading of
   * the installation data continues in obbMountCallback. The external operation receiver is
   * registered only if an expansion file was found.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.main);
    statusTextView = findViewById(R.id.statusTextView);
    if(statusTextView != null) {
      statusTextView.setMovementMethod(new ScrollingMovementMethod());
    }
    operationsTextView = findViewById(R.id.operationsTextView);
    installButton = findViewById(R.id.installButton);
    uninstallButton = findViewById(R.id.uninstallButton);
    rebootButton = findViewById(R.id.rebootButton);

    StorageManager storageManager = (StorageManager)getApplicationContext().getSystemService(Context.STORAGE_SERVICE);
    installUtil = new InstallUtil(storageManager, getPackageManager());
    failedModules = new ArrayList<Integer>();

    // installerModules is still null here, so this disables all buttons until the install script
    // has been read.
    updateOperations();

    PackageInfo pInfo = installUtil.getPackageInfo(getPackageName());
    // showErrorDialog only queues a dialog on the UI thread; the installer exits only when the
    // user presses OK, so onCreate keeps running.
    if(pInfo == null){
      showErrorDialog("Could not retreive package information! Please re-download installer!", true);
      Log.e(TAG, "Could not retreive package information!");
    }
    String[] expansionFiles = installUtil.getAPKExpansionFiles(getPackageName(), pInfo);

    if(expansionFiles == null || expansionFiles[0].isEmpty()){
      showErrorDialog("Expansion file not found, please re-download installer!", true);
      Log.d(TAG, "Could not find expansion file!");
      return;
    }

    // The result comes back asynchronously through obbMountCallback with the mounted root path.
    installUtil.mountExpansionFile(expansionFiles[0], this);

    broadcastReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        // Ignored while an operation runs or before modules are loaded, so a second broadcast
        // cannot restart a running chain.
        if (intent.getAction().equals(SEND_OPERATION_INTENT) && installMode == InstallMode.NONE && installerModules != null) {
          String instMode = intent.getStringExtra("operation");
          installMode = InstallMode.INSTALLING;
          // Any "operation" value other than "uninstall", including a missing extra, starts an
          // install.
          if (instMode != null && instMode.equals("uninstall")) {
            installMode = InstallMode.UNINSTALLING;
          }
          doInstall(installMode);
        }
      }
    };

    IntentFilter intentFilter = new IntentFilter(SEND_OPERATION_INTENT);
    // Only senders holding SEND_OPERATION_PERMISSION can deliver this broadcast.
    registerReceiver(broadcastReceiver, intentFilter, SEND_OPERATION_PERMISSION, null);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Each receiver is null if its registration was never reached, for example when no expansion
    // file was found.
    if (broadcastReceiver != null)
      unregisterReceiver(broadcastReceiver);
    if (handler != null)
      LocalBroadcastManager.getInstance(this).unregisterReceiver(handler);
  }


  /**
   * Called once the expansion file is mounted; the root must be stored before checkPermissions,
   * because resumeObbMountCallback reads it.
   */
  @Override
  public void obbMountCallback(String installFilesRoot) {
    this.installFilesRoot = installFilesRoot;
    checkPermissions();
  }

  private static final int REQUEST_CODE_ASK_PERMISSIONS = 1;

  private static final String[] REQUIRED_SDK_PERMISSIONS = new String[] {
    Manifest.permission.READ_EXTERNAL_STORAGE,
    Manifest.permission.WRITE_EXTERNAL_STORAGE,
    Manifest.permission.READ_PHONE_STATE };

  /**
   * Scans the results from last to first; the first denied permission shows a toast and finishes
   * the Activity. Only when all are granted does loading go on to resumeObbMountCallback. Other
   * request codes are ignored.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

    if (requestCode == REQUEST_CODE_ASK_PERMISSIONS) {
      for(int index = permissions.length -1; index >= 0; --index) {
        boolean granted = grantResults[index] == PackageManager.PERMISSION_GRANTED;
        if(!granted) {
          Toast.makeText(this, "Required permission '" + permissions[index]+ "' not granted, exiting", Toast.LENGTH_LONG).show();
          finish();
          return;
        }
      }
      resumeObbMountCallback();
    }
  }

  /**
   * Re-reads the install script each time the Activity returns to the foreground while idle, so
   * status and buttons reflect modules that changed while it was paused.
   */
  @Override
  protected void onResume(){
    super.onResume();
    // don't update status if install is running
    if(installMode==InstallMode.NONE && installFilesRoot!=null) {
      updateInstallableModules();
    }
  }

  @Override
  protected void onPause(){
    super.onPause();
  }

  /**
   * Central step handler for both install-chain broadcasts and results of launched activities.
   * Code 999 runs pre-installation commands and moves to module 0. A code inside the module range
   * dispatches by installMode and result. 1000+size finishes. A null data intent aborts the
   * operation.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Local broadcasts always carry an intent, so a null intent comes from an activity result with
    // no data; the operation is stopped and the UI refreshed.
    if(data == null) {
      abortInstallation();
      return;
    }
    Log.d(TAG, "InstallMode1: "+installMode+" Substate: "+installSubState+" requestCode: "+requestCode+" resultCode: "+resultCode);

    // Pre-installation commands run in both install and uninstall mode; module 0 is then started
    // with an OK result, which the handlers treat as the start of its first step.
    if (requestCode == INSTALL_PREINSTALL_REQUEST) {
      doPreInstallationRoutines();
      Intent intent = new Intent("installResult");
      intent.putExtra("resultCode", Activity.RESULT_OK);
      intent.putExtra("requestCode", INSTALL_MODULE_REQUEST);
      intent.putExtra("nextBackupIndex", 0);
      LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
    else if (installerModules != null && installMode != InstallMode.NONE &&
      requestCode >= INSTALL_MODULE_REQUEST &&
      requestCode < INSTALL_MODULE_REQUEST + installerModules.size()) {

      // Any non-OK step adds the module index; a later successful INSTALL or INSTALL_REPLACE step
      // removes it again.
      if (resultCode != Activity.RESULT_OK) {
        Log.w(TAG,"Install intent failed:"+ requestCode + " result:" + resultCode);
        failedModules.add(new Integer(requestCode - INSTALL_MODULE_REQUEST));
      }

      // Results without a "progressInc" extra, such as those sent by proceedInstall, yield 1.
      progressInc = data.getIntExtra("progressInc", 1);

      switch (installMode) {
        case INSTALLING:
          if (resultCode == Activity.RESULT_OK) {
            handleInstallOnOkResult(requestCode, data);
          } else {
            handleInstallOnFailedResult(requestCode, data);
          }
          break;
        case UNINSTALLING:
          if (resultCode == Activity.RESULT_OK) {
            handleUninstallOnOkResult(requestCode);
          } else {
            handleUninstallOnFailedResult(requestCode);
          }
          break;
        default:
          Log.d(TAG,"Unknown result in mode: " + installMode);
      }
    }
    else if(requestCode == INSTALL_MODULE_REQUEST + installerModules.size()){
      // Reached from proceedInstall after the last module; installMode is reset only at the end,
      // because doPostInstallationRoutines and showResultDialog both branch on it.
      Log.d(TAG,"Finished, no more modules to process");
      doPostInstallationRoutines();
      showResultDialog(this.failedModules.isEmpty());
      progressDialog.dismiss();
      updateInstallableModules();
      installMode = InstallMode.NONE;
    } else {
      Log.w(TAG,"Received unexpected activity result with code:" + requestCode
        + " result:" + resultCode);
    }
  }


  /**
   * Requests only the permissions not yet granted. When none are missing, it calls
   * onRequestPermissionsResult directly with an all-granted array, so both paths continue to
   * resumeObbMountCallback.
   */
  protected void checkPermissions() {
    final List<String> missingPermissions = new ArrayList<String>();
    // check all required dynamic permissions
    for (final String permission : REQUIRED_SDK_PERMISSIONS) {
      final int result = ContextCompat.checkSelfPermission(this, permission);
      if (result != PackageManager.PERMISSION_GRANTED) {
        missingPermissions.add(permission);
      }
    }
    if (!missingPermissions.isEmpty()) {
      // request all missing permissions
      final String[] permissions = missingPermissions
        .toArray(new String[missingPermissions.size()]);
      ActivityCompat.requestPermissions(this, permissions, REQUEST_CODE_ASK_PERMISSIONS);
    } else {
      final int[] grantResults = new int[REQUIRED_SDK_PERMISSIONS.length];
      Arrays.fill(grantResults, PackageManager.PERMISSION_GRANTED);
      onRequestPermissionsResult(REQUEST_CODE_ASK_PERMISSIONS, REQUIRED_SDK_PERMISSIONS, grantResults);
    }
  }

  /**
   * Leaves failedModules and installSubState as they are; the next doInstall resets both.
   */
  private void abortInstallation(){

    dismissProgressDialog();
    updateStatusText();
    updateOperations();
    installMode = InstallMode.NONE;
  }

  /**
   * Moves an install-mode module forward after an OK step. BACKUP keeps starting backups until
   * none remain, then tries a replacing install. A successful install ends the module. A
   * successful uninstall leads to a fresh INSTALL.
   */
  private void handleInstallOnOkResult(int requestCode, Intent data) {
    switch(installSubState) {
      // The OK that first arrives for each module comes from proceedInstall or the 999 handler, so
      // this is also where the module's first backup is started with nextBackupIndex 0.
      case BACKUP: {
        boolean hasBackups = handleBackups(requestCode,
          data.getIntExtra("nextBackupIndex", 0));
        installSubState = hasBackups ?
          InstallSubState.BACKUP : InstallSubState.INSTALL_REPLACE;
        if (installSubState == InstallSubState.INSTALL_REPLACE) {
          performInstall(requestCode - INSTALL_MODULE_REQUEST);
        }
      }
      break;
      case INSTALL_REPLACE:
      // remove is given an Integer object, so it removes by value (one occurrence of the index),
      // not by list position.
      case INSTALL: {
        // last stage success
        failedModules.remove(new Integer(requestCode - INSTALL_MODULE_REQUEST));
        proceedInstall(InstallSubState.BACKUP, requestCode);
      }
      break;
      // Reached only after a failed INSTALL_REPLACE; the module is now installed from scratch.
      case UNINSTALL: {
        installSubState = InstallSubState.INSTALL;
        performInstall(requestCode - INSTALL_MODULE_REQUEST);
      }
      break;
      default:
        // shouldn't happen
    }
  }

  /**
   * A failed backup still moves on to the next backup or the install. A failed replacing install
   * falls back to uninstall, then install. A failure in INSTALL or UNINSTALL leaves the index in
   * failedModules and goes to the next module.
   */
  private void handleInstallOnFailedResult(int requestCode, Intent data) {

    Log.d(TAG,"Failed in sub state: " + installSubState);
    switch(installSubState) {
      case BACKUP: {
        Log.d(TAG,"Failed backup, checking next backup...");
        boolean hasBackups = handleBackups(
          requestCode,
          data.getIntExtra("nextBackupIndex", 0));
        installSubState = hasBackups ?
          InstallSubState.BACKUP : InstallSubState.INSTALL_REPLACE;
        if (installSubState == InstallSubState.INSTALL_REPLACE) {
          performInstall(requestCode - INSTALL_MODULE_REQUEST);
        }
      }
      break;
      case INSTALL_REPLACE: {
        // replacement install failed, try uninstall and then install
        installSubState = InstallSubState.UNINSTALL;
        performInstall(requestCode - INSTALL_MODULE_REQUEST);
      }
      break;
      case INSTALL:
      case UNINSTALL: {
        // failed, give up
        proceedInstall(InstallSubState.BACKUP, requestCode);
      }
      break;
      default:
        // shouldn't happen
    }
  }

  /**
   * In uninstall mode the first OK for a module launches its uninstall (marking the step BACKUP);
   * the OK that follows that uninstall moves to the next module.
   */
  private void handleUninstallOnOkResult(int requestCode) {
    switch (installSubState) {
      case UNINSTALL: {
        installSubState = InstallSubState.BACKUP;
        performInstall(requestCode - INSTALL_MODULE_REQUEST);
      }
      break;
      default: {
        // move on to the next module
        proceedInstall(InstallSubState.UNINSTALL, requestCode);
      }
      break;
    }
  }

  /**
   * The failure is already recorded in failedModules by onActivityResult; the chain simply
   * continues with the next module.
   */
  private void handleUninstallOnFailedResult(int requestCode) {
    Log.w(TAG,"Uninstall failed for "+ requestCode);
    proceedInstall(InstallSubState.UNINSTALL, requestCode);
  }

  /**
   * Sets the step for the next module and broadcasts an OK for requestCode+1; after the last
   * module this yields 1000+size, which finishes the operation.
   */
  private void proceedInstall(InstallSubState newState, int requestCode) {
    installSubState = newState;
    // progressInc is 0 after a synchronous SUCCESS, so such modules do not advance the bar.
    progressDialog.incrementProgressBy(progressInc);
    Intent intent = new Intent("installResult");
    intent.putExtra("resultCode", Activity.RESULT_OK);
    intent.putExtra("requestCode", requestCode + 1);
    intent.putExtra("nextBackupIndex", 0);
    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
  }


  /**
   * Only asks for confirmation; the work starts in doInstall when the positive button is pressed.
   */
  public void clickInstall(View view){
    if(installMode == InstallMode.NONE) {
      showInstallDialog(InstallMode.INSTALLING,
        "Do you really want to install TEMS Pocket and bundled components?" +
          " Previous version will be deleted.", "Install");
    }
  }

  public void clickUninstall(View view){
    if(installMode == InstallMode.NONE)
      showInstallDialog(InstallMode.UNINSTALLING,
        "Do you really want to uninstall TEMS Pocket and bundled components?","Uninstall");
  }

  /**
   * The installMode parameter hides the field and is what the positive button passes to doInstall;
   * Cancel does nothing.
   */
  private void showInstallDialog(final InstallMode installMode, final String message, final String posButtonLabel){
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(PlayInstaller.this);
        dlgAlert.setMessage(message);
        dlgAlert.setTitle("TEMS Pocket Installer");
        dlgAlert.setPositiveButton(posButtonLabel, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            doInstall(installMode);
          }
        });
        dlgAlert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {

          }
        });
        dlgAlert.setCancelable(true);
        dlgAlert.create().show();
      }
    });
  }

  /**
   * Resets state and disables the buttons, then starts the chain with request code 999 so that
   * pre-installation runs before module 0. The progress dialog must read installMode, so the mode
   * is set first.
   */
  private void doInstall(InstallMode mode){
    this.installMode = mode;
    this.installSubState = mode==InstallMode.INSTALLING ? InstallSubState.BACKUP : InstallSubState.UNINSTALL;
    setButtonsAvailable(false);
    showProgressDialog();
    this.failedModules.clear();
    Intent intent = new Intent("installResult");
    intent.putExtra("resultCode", Activity.RESULT_OK);
    intent.putExtra("requestCode", INSTALL_PREINSTALL_REQUEST);
    intent.putExtra("nextBackupIndex", 0);
    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

  }

  /**
   * Does nothing while an operation runs; the toast appears only when the reboot command reports
   * failure.
   */
  public void clickReboot(View view) {
    if( installMode == InstallMode.NONE && !ShellCommand.executeCommand("reboot", false) ) {
      Toast toast = Toast.makeText(this, "Please restart the device manually.", Toast.LENGTH_LONG);
      toast.show();
    }
  }

  /**
   * The bar's maximum counts the modules that need work. On install, these are the modules not
   * UP_TO_DATE; on uninstall, those not NOT_INSTALLED. For example, modules with statuses
   * UP_TO_DATE, NOT_INSTALLED and UPGRADE_POSSIBLE give a maximum of 2 on install and 2 on
   * uninstall.
   */
  private void showProgressDialog(){
    int totProgress = 0;
    for(int i=0; i < installerModules.size(); i++){
      if(installMode==InstallMode.INSTALLING) {
        if (installerModules.get(i).getStatus() != InstallerModule.Status.UP_TO_DATE)
          totProgress++;
      } else if (installerModules.get(i).getStatus() != InstallerModule.Status.NOT_INSTALLED ){
        totProgress++;
      }
    }

    // The count is made on the calling thread; the dialog itself is created on the UI thread, so
    // progressDialog is assigned only once that runnable has run.
    final int finalTotProgress = totProgress;
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        PlayInstaller.this.progressDialog = new ProgressDialog(PlayInstaller.this);
        String msg = installMode == InstallMode.INSTALLING ? "Installing, please wait..." : "Uninstalling, please wait...";
        PlayInstaller.this.progressDialog.setMessage(msg);
        PlayInstaller.this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        PlayInstaller.this.progressDialog.setCancelable(false);
        PlayInstaller.this.progressDialog.setMax(finalTotProgress);
        PlayInstaller.this.progressDialog.show();
      }
    });

  }

  private void dismissProgressDialog(){

    if(progressDialog != null)
      progressDialog.dismiss();

  }

  /**
   * Starts the backup at backupIndex of the module's backup group and returns true if one was
   * started. It returns false when the module is UP_TO_DATE, has no group, the group is unknown,
   * or the index is past the group's end; the caller then goes on to the install.
   */
  private boolean handleBackups(int currentIndex, int backupIndex){

    InstallerModule  module = installerModules.get(currentIndex-INSTALL_MODULE_REQUEST);
    if(module.getStatus() == InstallerModule.Status.UP_TO_DATE){
      Log.d(TAG, "handleBackups() Module "+module.getName()+" is up do date");
      return false;
    }

    String backupGroup = module.getBackupGroup();
    if(backupGroup == null || backupGroup.isEmpty())
      return false;


    List<BackupModule> backupModules = backupModuleMap.get(backupGroup);
    if(backupModules == null){
      // shouldn't happen
      Log.d(TAG, "Backup group provided but no modules found: "+backupGroup);
      return false;
    }

      // An index past the end of the group is the normal way the backup loop ends; for a group of
      // 2 backups, index 2 returns false.
      try {
        backupModules.get(backupIndex).backupFile(currentIndex, backupIndex);
      } catch (IndexOutOfBoundsException outOfBound) {
        return false;
      }
    return true;
  }

  /**
   * Module install and uninstall run on a new thread, so this returns at once; their outcome
   * arrives later through the local broadcast or an activity result.
   */
  private void performInstall(final int currentIndex) {

    Thread t = new Thread(new Runnable() {
      @Override
      public void run() {
        doPerformInstall(currentIndex);
      }
    });
    t.start();
  }


  /**
   * In install mode, the UNINSTALL step uninstalls and every other step installs; in uninstall
   * mode the module is always uninstalled. An index past the end counts as SUCCESS.
   */
  private void doPerformInstall(int index){

    if (installerModules == null || installerModules.size() == 0) {
      Log.w(TAG, "No modules to install");
      installMode = InstallMode.NONE;
      progressDialog.dismiss();
      return;
    }

    InstallerModule.Result res=InstallerModule.Result.FAILURE;
    if (index < installerModules.size()) {

      currentModule = installerModules.get(index);
      if( installMode==InstallMode.INSTALLING) {

        if (installSubState == InstallSubState.UNINSTALL) {
          Log.d(TAG, "Checking uninstall of module:"+installerModules.get(index).getName()+" index:"+index);
          res = currentModule.uninstall(this, INSTALL_MODULE_REQUEST + index);
        } else {
          Log.d(TAG, "Check install of module:"+ installerModules.get(index).getName()+" index:"+index);
          res = currentModule.install(this, INSTALL_MODULE_REQUEST + index);
        }
      }
      else if( installMode==InstallMode.UNINSTALLING) {
        Log.d(TAG, "Performing uninstall of module:"+ installerModules.get(index).getName()+" index:"+index);
        res = currentModule.uninstall(this, INSTALL_MODULE_REQUEST + index);
      }

    } else {
      // Done with all modules, perform end cleanup
      res = InstallerModule.Result.SUCCESS;
    }

    // A PENDING_INTENT result sends nothing here, so the chain continues only when a result for
    // this module's request code reaches onActivityResult from elsewhere.
    if (res != InstallerModule.Result.PENDING_INTENT) {
      int resultCode = (res == InstallerModule.Result.SUCCESS
        ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
      Log.d(TAG,"Set intent result " + res + " for index " + index);
      if (res == InstallerModule.Result.SUCCESS) {
        progressInc = 0;
      }
      // report the result through the local result receiver
      Intent intent = new Intent("installResult");
      intent.putExtra("resultCode", resultCode);
      intent.putExtra("requestCode", INSTALL_MODULE_REQUEST + index);
      intent.putExtra("progressInc", progressInc);
      LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
  }

  /**
   * Runs every command of each listed group in order; a failing command is only logged, and the
   * rest still run.
   */
  private void doPreInstallationRoutines(){
    for(String group : preInstallationGroups) {
      if (preInstallationCommandMap.containsKey(group)) {
        for (ShellCommand command : preInstallationCommandMap.get(group)) {
          if (!command.execute()) {
            Log.d(TAG, "Error during pre installation, see logcat");
          }
        }
      }
    }
  }

  private void doPostInstallationRoutines(){
    //Only do postInstalls if new components were installed. Not if components were uninstalled.
    if( this.installMode != InstallMode.INSTALLING)
      return;
    for(String group : postInstallationGroups) {
      if (!postInstallationCommandMap.containsKey(group))
        continue;
      for (ShellCommand command : postInstallationCommandMap.get(group)) {
        if (!command.execute()) {
          Log.d(TAG, "Error during post installatiwon, see logcat");
          // A failing command stops the rest of its group, but later groups still run.
          break;
        }
      }
    }
  }

  /**
   * success is true when failedModules is empty. The title and message depend on installMode,
   * which is still set when this is called; in any other mode the generic error text stays.
   */
  private void showResultDialog(boolean success){
    String title = "Error";
    String msg = "Something went wrong.";
    if(success){
      if(installMode ==  InstallMode.UNINSTALLING){
        title = "Uninstall successful";
        msg = "All components were uninstalled successfully.";
      }
      else if(installMode == InstallMode.INSTALLING) {
        // Cleanup runs only after a fully successful install.
        ApkInstallerModule.cleanup();
        title = "Install successful";
        msg = "All components were installed or upgraded successfully.\n\nWe strongly recommend that you reboot the device before using any TEMS products.";
      }

    } else {
      if(installMode ==  InstallMode.UNINSTALLING){
        title = "Uninstall failed";
        msg = "Some components failed to uninstall.\nPlease try again and make sure to confirm all uninstall questions.";
      }
      else if(installMode == InstallMode.INSTALLING) {
        title = "Installation failed";
        msg = "Some components failed to install.\nPlease make sure that the device's security settings is set to allow installation from unknown sources, then try again and make sure to confirm all installation questions.";
      }
    }

    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(msg);
    builder.setTitle(title);
    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {

      }
    });
    builder.setCancelable(true);
    builder.create().show();
  }

  /**
   * Reloads the modules, backup groups and pre/post command maps from the XML. The XML comes from
   * the external file if one exists, otherwise from the bundled resource. On an unreadable
   * document all four keep their previous values.
   */
  private void readInstallScript() {
    // If installation.xml is in the app's own external files directory, use it instead of built in resource file
    InputStream inputStream = null;
    File file = new File(ALTERNATIVE_INSTALLATION_FILE);
    if (file.exists()) {
      Log.d(TAG, "Using alternative file");
      try {
        inputStream = new FileInputStream(ALTERNATIVE_INSTALLATION_FILE);
      }
      catch(Exception e) {
        Log.e(TAG, "Could not load alternative installation file");
        showErrorDialog("Could not load the installation file " + ALTERNATIVE_INSTALLATION_FILE + "!", true);
      }
    }
    else {
      inputStream = getResources().openRawResource(R.raw.installation);
    }
    Document xmlDocument = installUtil.getXMLDocument(inputStream);
    if(xmlDocument == null) {
      Log.e(TAG,"Can't read installation file.");
      return;
    }

    // Depends on installFilesRoot, useODM, useCFG and specificModuleList, which
    // resumeObbMountCallback sets before this is first called.
    installerModules = installUtil.getInstallModules(xmlDocument, installFilesRoot, getApplicationContext(),
      useODM, useCFG, specificModuleList);
    Log.d(TAG,"Install modules length: " + installerModules.size());
    backupModuleMap = installUtil.getBackupModules(xmlDocument, getApplicationContext());
    Log.d(TAG,"Backup Module length: " + backupModuleMap.size());
    preInstallationCommandMap = installUtil.getPreInstallationOps(xmlDocument, getApplicationContext());
    Log.d(TAG,"Pre-Install Module length: " + preInstallationCommandMap.size());
    postInstallationCommandMap = installUtil.getPostInstallationOps(xmlDocument, getApplicationContext());
    Log.d(TAG,"Post-Install Module length: " + postInstallationCommandMap.size());
  }

  /**
   * Reloads the script first, so the status text and buttons are built from fresh module statuses.
   */
  private void updateInstallableModules () {
    Log.d(TAG, "Update installable modules");
    readInstallScript();
    updateStatusText();
    updateOperations();
  }

  /**
   * Builds one block per module with name, type, status text and a separator line; with no modules
   * it shows the not-found string.
   */
  private void updateStatusText(){
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if(statusTextView != null){
          if(installerModules==null || installerModules.size()==0){
            statusTextView.setText(R.string.status_modules_not_found);
          }
          else {
            String status="";
            for(InstallerModule module : installerModules){
              if(status.isEmpty()==false)
                status += "\n";
              status += module.getName() +" (" + module.getType() +")\n";
              status += module.getStatusStr()+"\n";

              status += "------------------------------------------------------\n";
            }
            statusTextView.setText(status);
          }
        }
      }
    });
  }

  /**
   * Derives button states and the summary text from module statuses. Install is enabled if
   * anything is NOT_INSTALLED or UPGRADE_POSSIBLE. Uninstall is enabled if anything is
   * UPGRADE_POSSIBLE or UP_TO_DATE. Reboot is enabled only when the module named "TEMS Pocket" is
   * UP_TO_DATE.
   */
  private void updateOperations(){
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if(operationsTextView != null && installerModules != null){
          boolean hasUpgrades=false;
          boolean hasInstalls=false;
          boolean isInstalled=false;
          boolean hasMinimumRequirements=false;
          boolean otherStatuses=false;
          // An empty module list leads to the text "No installable or upgradeable packages found."
          // and disabled install and uninstall buttons.
          if(installerModules.size()==0) {
            otherStatuses=true;
          } else {
            for (InstallerModule module : installerModules) {
              switch (module.getStatus()) {
                case UPGRADE_POSSIBLE:
                    if (module.getName().equalsIgnoreCase("TEMS Pocket"))
                    hasMinimumRequirements = false;
                  hasUpgrades = true;
                  isInstalled = true;
                  break;
                case NOT_INSTALLED:
                  hasInstalls = true;
                  break;
                case UP_TO_DATE:
                  if (module.getName().equalsIgnoreCase("TEMS Pocket")) {
                    hasMinimumRequirements = true;
                  }
                  isInstalled = true;
                  break;
                default:
                  otherStatuses=true;
              }
            }
          }
          boolean hasPackages = hasInstalls || hasUpgrades;
          if(installButton != null){

            // The label reads upgrade only when nothing is missing entirely; one NOT_INSTALLED
            // module and one UPGRADE_POSSIBLE module give the install label and both status lines.
            if(hasUpgrades && !hasInstalls)
              installButton.setText(R.string.button_upgrade);
            else
              installButton.setText(R.string.button_install);

            installButton.setEnabled(hasPackages);
          }
          if(uninstallButton != null){
            uninstallButton.setEnabled(isInstalled);
          }
          if(rebootButton != null){
            rebootButton.setEnabled(hasMinimumRequirements);
          }
          String status = "";
          if(!hasPackages)
            status = otherStatuses==false ? "All packages are up to date." :
              "No installable or upgradeable packages found.";
          else {
            if(hasInstalls)
              status = "Packages needs to be installed.";
            if(hasUpgrades){
              if(status.isEmpty() == false)
                status+= "\n";
              status +="Packages needs to be upgraded.";
            }

          }
          operationsTextView.setText(status);
        } else {
          // Reached before the script is loaded, and whenever the operations view is missing.
          setButtonsAvailable(false);
        }
      }
    });
  }

  /**
   * Used to lock the UI for the length of an operation; updateOperations re-enables the buttons
   * when the script is re-read at the end.
   */
  private void setButtonsAvailable(boolean enabled){
    uninstallButton.setEnabled(enabled);
    installButton.setEnabled(enabled);
    rebootButton.setEnabled(enabled);
  }

  private void showErrorDialog(final String message, final boolean exitInstaller){
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(PlayInstaller.this);
        dlgAlert.setMessage(message);
        dlgAlert.setTitle("TEMS Pocket Installer");

        dlgAlert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            // finish alone would leave the process alive; System.exit(0) ends it after the user
            // confirms a fatal error.
            if(exitInstaller) {
              finish();
              System.exit(0);
            }
          }
        });
        dlgAlert.setCancelable(true);
        dlgAlert.create().show();
      }
    });
  }

  /**
   * Second stage of startup after permissions are granted. It reads the XML to learn whether the
   * device is supported and fills the group and module-name lists. Then it loads the modules and
   * installs the local result receiver. All of this depends on a mounted expansion root.
   */
  private void resumeObbMountCallback() {
    if(installFilesRoot != null) {
      InputStream inputStream = null;
      File file = new File(ALTERNATIVE_INSTALLATION_FILE);
      if(file.exists()){
        Log.d(TAG, "Using alternative installation file");
        try {
          inputStream = new FileInputStream(ALTERNATIVE_INSTALLATION_FILE);
        } catch (Exception e) {
          Log.e(TAG, "Could not load alternative installation file");
          showErrorDialog("Could not load the installation file " + ALTERNATIVE_INSTALLATION_FILE + "!", true);
        }
      } else {
        Log.d(TAG, "Using built-in installation file");
        inputStream = getResources().openRawResource(R.raw.installation);
      }


      Document xmlDocument = installUtil.getXMLDocument(inputStream);

      if(xmlDocument == null){
        Log.e(TAG,"Can't read installation file.");
        return;
      }
      preInstallationGroups = new ArrayList<String>();
      specificModuleList = new ArrayList<String>();
      postInstallationGroups = new ArrayList<String>();


      // The three lists are filled in place by this call and are kept for the life of the
      // Activity.
      isSupportedDevice = installUtil.checkSupportedDevice(xmlDocument, preInstallationGroups, specificModuleList, postInstallationGroups);
      isTemsified = installUtil.isTemsified(getPackageManager());
      Log.d(TAG,"Is Supported Device: "+ isSupportedDevice);
      Log.d(TAG,"Is TEMsified: "+ isTemsified);
      // Both flags are true only on a supported device for which isTemsified also holds.
      useODM = isSupportedDevice && isTemsified;
      useCFG = isSupportedDevice && isTemsified;
      // The first successful load happens here; onResume then handles later refreshes, and the
      // local receiver is registered within this branch.
      if(installerModules==null) {
        updateInstallableModules();
        receiveFilter = new IntentFilter("installResult");
        // Maps the broadcast extras onto onActivityResult's arguments; a missing code falls back
        // to RESULT_CANCELED.
        handler = new BroadcastReceiver () {
          public void onReceive(Context context, Intent receiveIntent) {
            int resultCode = receiveIntent.getIntExtra("resultCode", Activity.RESULT_CANCELED);
            int requestCode = receiveIntent.getIntExtra("requestCode", Activity.RESULT_CANCELED);
            onActivityResult(requestCode, resultCode, receiveIntent);
          }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(handler, receiveFilter);
      }
    } else {
      showErrorDialog("Expansion file could not be mounted! Please re-download installer.", true);
      Log.d(TAG,"Could not mount expansion files");
    }
  }
}
