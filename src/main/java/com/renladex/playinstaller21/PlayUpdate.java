/*
 * Checks whether installer modules need a download and reports it through the activity result.
 * onCreate brings another activity to the front, then mounts the first APK expansion file, and
 * obbMountCallback is given the mounted path. The callback reads the installation XML, has
 * InstallUtil fill the pre-installation, specific-module and post-installation lists, and builds
 * the module list. handlePocketUpdateRequest then sets RESULT_OK or RESULT_CANCELED from the
 * module states and finishes the activity.
 */
package com.renladex.playinstaller21;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;

/**
 * PlayUpdate activity checks whether an APK/OBB update
 * of the installer modules is available.
 */
public class PlayUpdate extends Activity implements ObbMountCallback {

	private static final String TAG = "PocketInstaller";
	
	public static final String pocketInstallerCheckUpdates = "android.intent.action.pocketinstaller.CHECKUPDATES";	
		
	/**
	 * The path is under this package's external files directory; when a file exists there,
	 * obbMountCallback reads it instead of the bundled raw installation resource.
	 */
	public static final String ALTERNATIVE_INSTALLATION_FILE = Environment.getExternalStorageDirectory().getAbsolutePath()+ "/Android/data/" + PlayUpdate.class.getPackage().getName() + "/files/installation.xml";
	
	/*
	 * Canonical list of installer modules
	 */
	private List<InstallerModule> installerModules = null;
	
	/**
	 * This list and the next two are filled by checkSupportedDevice in obbMountCallback; only
	 * specificModuleList is passed on to getInstallModules.
	 */
	private List<String> preInstallationGroups = null;
	
	private List<String> specificModuleList = null;
	
	private List<String> postInstallationGroups = null;
	
	private InstallUtil installUtil = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// FLAG_ACTIVITY_REORDER_TO_FRONT moves an existing instance of that activity to the front
		// of its task instead of creating a new one.
		Intent intent = new Intent();
		intent.setComponent(new ComponentName("com.renladex.pocket","com.renladex.pocket.TcPocketProActivity"));
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT );
		startActivity(intent);
		
		// A launch with no action goes on to the update check just as the CHECKUPDATES action
		// does.
		String action = getIntent().getAction();
		if(action != null){
					
			if (action.equals(pocketInstallerCheckUpdates)) {
				Log.d(TAG, "****** Check for updates!");
			} else {
				finish();
			}
			
		}
		
		installUtil = new InstallUtil(
				(StorageManager) getApplicationContext().getSystemService(STORAGE_SERVICE),
				getPackageManager()							
		);
		
		// Mount the expansion file
		final PackageInfo info = installUtil.getPackageInfo(getPackageName());
		if(info == null){
			Log.e(TAG, "Could not retreive package information!");	
			setResult(RESULT_CANCELED);								
			finish();
		}
		// Only the first expansion file entry is mounted, and the outcome is reported through
		// obbMountCallback on this activity.
		String[] apkExpansionFiles = installUtil.getAPKExpansionFiles(getPackageName(),info);
		if( apkExpansionFiles != null && apkExpansionFiles[0].isEmpty() == false){														
			installUtil.mountExpansionFile(apkExpansionFiles[0],this);
		}
		else{
			Log.e(TAG, "Could not find expansion file!");	
			setResult(RESULT_CANCELED);
			finish();
		}
				
	}
	
	@Override
	public void obbMountCallback(String path) {
		if( path != null){
			// Mount method was successful
						
			InputStream in = null;
			File alternative = new File(ALTERNATIVE_INSTALLATION_FILE);
			if( alternative.exists()){
				Log.d(TAG, "Using alternative file");
				try {
					in = new FileInputStream(ALTERNATIVE_INSTALLATION_FILE);
				} catch (Exception e) {
					Log.e(TAG, "Could not load alternative installation file");
				}
			}
			else{
				in = getResources().openRawResource(R.raw.installation);
			}
			
			Document document = installUtil.getXMLDocument(in);
			if( document == null ){
				Log.e(TAG, "Can't read installation file.");
				setResult(RESULT_CANCELED);
				finish();
				return;
			}
			preInstallationGroups = new ArrayList<String>();
			specificModuleList = new ArrayList<String>();
			postInstallationGroups = new ArrayList<String>();
			// The returned flag is the license result; the three lists passed in are filled as a
			// side effect.
			boolean hasLicense = installUtil.checkSupportedDevice(document, preInstallationGroups, specificModuleList, postInstallationGroups);
			boolean isTemsified = installUtil.isTemsified(getPackageManager());
			boolean isInstalled = false;
			
			// isInstalled and upgradeAllowed are both true only when the device is licensed and
			// temsified; a licensed device that is not temsified gives false for both.
			if( hasLicense && isTemsified)
			{
				isInstalled = true;						
			}
			
			boolean upgradeAllowed = false;
			if( hasLicense && isTemsified)
				upgradeAllowed = true;						
						
			// Modules are built only once, so a repeated callback does not rebuild the list or
			// report a second time.
			if(installerModules == null){
				installerModules = installUtil.getInstallModules(document, path, getApplicationContext(), isInstalled,upgradeAllowed,specificModuleList);
				handlePocketUpdateRequest();
			}
		} else {
			setResult(RESULT_CANCELED);
			Log.e(TAG, "Could not mount expansion file!");						
			finish();
		}
	}
	
	/**
	 * The result starts as RESULT_CANCELED and becomes RESULT_OK if any module is UPGRADE_POSSIBLE
	 * or NOT_INSTALLED. For example, three modules with one NOT_INSTALLED give RESULT_OK, while a
	 * null list stays canceled.
	 */
	private void handlePocketUpdateRequest() {

		setResult(RESULT_CANCELED);
		if(installerModules != null){

			// Check if a download is required
			for (InstallerModule module : installerModules) {
				switch (module.getStatus()) {
				case UPGRADE_POSSIBLE:
				case NOT_INSTALLED:
					setResult(RESULT_OK);
					break;
				default:
					break;				
				}
			}
	
		}
		else
			Log.d(TAG, "Could not read installer modules!");
		
		finish();
	}
	
	
}
