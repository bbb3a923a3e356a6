package com.renladex.playinstaller21;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

public class PackageInstaller
{

	static final String POCKET_CONTROLLER_PACKAGE_NAME = "com.renladex.services.pocketcontroller";

	private static final String POCKET_COMMAND_INTENT = "com.renladex.pocket.command";

	private static final String POCKET_COMMAND_INTENT_SHUTDOWN = "shutdown";

	private static final String INTENT_ACTION_POCKET_KILL = "com.renladex.pocket.KILL";

	static int TIMER_START_APPLICATION_DELAY = 5;

	static int TIMER_STOP_POCKET_DELAY = 10;
	
	static int TIMER_KILL_POCKET_DELAY = 5;
	
	static int TIMER_START_INSTALLATION_DELAY = 60;

	static int TIMER_START_POCKET_DELAY = 5;

	private IPackageInstallationCallback mPackageInstallationCallback = null;

	private boolean shuttingDownRequestOrdered = false;

	private static boolean verbose;
	
	private boolean pocketInstallation = false;
	
	private boolean status = false;
	
	private Context context = null;
	
	private Timer stopPocketDelayTimer = null;
	
	private Timer killPocketDelayTimer = null;
	
	private Timer startInstallationDelayTimer = null;
	
	private String currentInstallationPath = null;
	
	private String library = null;

	public PackageInstaller(Context mContext)
	{
		context = mContext;
	}
	
	public void register(IPackageInstallationCallback mCallback)
	{
		mPackageInstallationCallback = mCallback;
	}

	public boolean checkInstallMethod()
	{
		return (executeCommand("pm list users") == 0);
	}

	/**
	 * This method installs the application and reports the result to the
	 * registered callback. Caller must register a callback before calling
	 * this method.
	 * 
	 * @param path
	 *            The path pointing to the application (apk file)
	 * @param additionalParams
	 *            Additional parameter for the installer
	 * @return
	 * 			true if installation succeeded
	 */
	public boolean installApplication(String path, String additionalParams)
	{
		if (verbose)
		{
			Log.d("PocketInstaller", "installApplication: " + path + " extraParameters:" + additionalParams);
		}
		if (!isValidPackage(path, false))
		{
			Log.d("PocketInstaller","No package name defined, installation path:" + path);
			mPackageInstallationCallback.packageInstallationStatus(false);
			return false;
		}
				
		pocketInstallation = false;
		currentInstallationPath = path;
		// Stop clients if still running
		stopApplication(getPackageName(path));
		status = install(path, additionalParams);
		mPackageInstallationCallback.packageInstallationStatus(status);
		return status;
	}

	/**
	 * This method uninstalls the application and reports the result to the
	 * registered callback. Caller must register a callback before calling
	 * this method.
	 * 
	 * @param packageName
	 *            The application package name
	 * @return
	 * 		true if uninstallation succeeded
	 */
	public boolean uninstallApplication(String packageName)
	{
		if (verbose)
		{
			Log.d("PocketInstaller", "uninstallApplication: " + packageName);
		}
		if (!isValidPackage(packageName, true))
			return false;

		pocketInstallation = false;
		// Stop clients if still running
		stopApplication(packageName);
		status = uninstall(packageName);
		mPackageInstallationCallback.packageInstallationStatus(status);
		return status;
	}

	public void shuttingDownRequestOrdered(boolean request)
	{
		shuttingDownRequestOrdered = request;
	}

	/**
	 * Cleanup internal timers
	 */
	public void close()
	{
		if (verbose)
		{
			Log.d("PocketInstaller", "close()");
		}
		if (stopPocketDelayTimer != null)
			stopPocketDelayTimer.cancel();
		if( killPocketDelayTimer != null)
			killPocketDelayTimer.cancel();
		if( startInstallationDelayTimer != null)
			startInstallationDelayTimer.cancel();
	}
	/**
	 * This method returns the package name of the intended
	 * installation application.
	 * @param path
	 * 		The installation path
	 * @return
	 * 		The package name, or null if the archive can't be parsed
	 */
	public String getPackageName(String path)
	{
		final PackageManager pm = context.getPackageManager();
		PackageInfo packageInfo = pm.getPackageArchiveInfo(path,
				PackageManager.GET_SERVICES);
		if (packageInfo != null)
		{
			return packageInfo.packageName;
		}
		return null;
	}
	/*
	 * Check if package name equals package name of the Pocket controller.
	 */
	private boolean isPocketController(String packageName)
	{
		return (packageName.equals(POCKET_CONTROLLER_PACKAGE_NAME));
	}

	/*
	 * This method checks if the application to be installed/uninstalled is a
	 * valid package.
	 */
	private boolean isValidPackage(String path, boolean installed)
	{
		if (installed)
		{
			try
			{
				context.getPackageManager().getPackageInfo(path, 0);
				return true;
			}
			catch (PackageManager.NameNotFoundException e)
			{
				Log.d("PocketInstaller", "No package name defined, installation path:" + path);
				mPackageInstallationCallback.packageInstallationStatus(false);
				return false;
			}
		}

		// get compatible package name for installation file path.
		return getPackageName(path) != null;
	}

	/*
	 * ############################################################################
	 * Methods wrapping the shell command installation/uninstallation
	 * ############################################################################
	 */

	/**
	 * Installs the package.
	 * 
	 * @param path
	 *            The path containing package.
	 * @param additionalParams
	 *            Parameter of the installer			
	 * @return True or false indicating the success
	 */
	private boolean install(final String path, String additionalParams)
	{             
		long apkFileSize = 0;
		// Calculate file size 		
		try
		{
			File mPackageFile = new File(path); 	
			apkFileSize = mPackageFile.length();
		}
		catch (Exception e)
		{	
			Log.d("PocketInstaller", "Installation failed. Can't calculate apk file size. Exception: "+ e.getMessage());
			return false;			
		}
			
		// Additional parameters
		// -r Reinstallation
		// -S [size] Specify the total size of the APK for streaming
		
		String mCommand = null;				
		String quotedPath = shellQuote(path);
		String quotedParams = shellQuoteArguments(additionalParams);
		if (ApkInstallerModule.getAPIVersion() >= 8.0)  // Check Android API Version
		{
			mCommand = "cat " + quotedPath + " | pm install -r " + quotedParams + " -S " + apkFileSize;	
		}
		else
		{
			mCommand = "pm install -r " + quotedParams + " " + quotedPath; // -r for overwrite mode
		}		
		
		int status = executeCommand(mCommand);
		if (status == 0)
		{
			removePackage(path);
			return true;
		}
		else
		{
			Log.d("PocketInstaller", "Installation failed:" + path);	
			return false;
		}
	}

	/**
	 * For handling compatible uninstallation (cross platform), the package name
	 * needs to be provided (compare to install()-method); Uninstall the package
	 * (completely!).
	 * 
	 * @param mPackageName
	 *            The package name of the application to be uninstalled
	 * @return True or false indicating the success
	 */
	private boolean uninstall(String mPackageName)
	{
		int state = -1;

		String mCommand = "pm uninstall " + shellQuote(mPackageName);

		state = executeCommand(mCommand);
		if (state == 0)
		{
			return true;
		}
		else
		{
			Log.d("PocketInstaller", "Uninstall failed:" + mPackageName);	
			return false;
		}
	}

	private boolean shuttingDownRequestOrdered()
	{
		return shuttingDownRequestOrdered;
	}

	/*
	 * Quotes a single value as one shell word.
	 */
	private static String shellQuote(String value)
	{
		return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
	}

	/*
	 * Splits whitespace separated parameters and quotes each one as a shell word.
	 */
	private static String shellQuoteArguments(String params)
	{
		StringBuilder quoted = new StringBuilder();
		for (String token : String.valueOf(params).trim().split("\\s+"))
		{
			if (token.isEmpty())
				continue;
			if (quoted.length() > 0)
				quoted.append(' ');
			quoted.append(shellQuote(token));
		}
		return quoted.toString();
	}

	/*
	 * Persistent removal of the installation package.
	 */
	private boolean removePackage(String mPath)
	{
		boolean status = false;
		try
		{
			File mPackageFile = new File(mPath); 
			boolean isDeleted = mPackageFile.delete();			
			if( isDeleted == false){			
				Log.d("PocketInstaller", "Delete operation failed:" + mPath);					
			}
			else{
				status = true;
			}
		}
		catch (Exception e)
		{	
			Log.d("PocketInstaller", "Delete operation failed:" + mPath + "exception:" + e.toString());			
		}	
		return status;
	}
	/**
	 * Executes a shell command.
	 * 
	 * @param mCommand
	 *            The command to be executed
	 * @return The exit status of the command, 1 if the output reports an
	 *         install failure, -1 on exception
	 */
	private static int executeCommand(String mCommand)
	{
		int statusCode = -1;
		try
		{
			String[] cmd =
			{ "temsfunrunner", "/system/bin/sh", "-e", "-c", mCommand };
			ProcessBuilder ps = new ProcessBuilder().command(cmd).redirectErrorStream(true);
			Process process = ps.start();
			BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
			StringBuilder log = new StringBuilder();
			// read the output of the process
			String line;
			boolean keepLooping = true;
			int outputRetries = 20;
			boolean readingOutput = false;
			while (keepLooping && !Thread.currentThread().isInterrupted())
			{
				if (br.ready())
				{
					line = br.readLine();
					if (line != null)
					{
						readingOutput = true;
						log.append(line + "\n");
					}
					else
					{
						keepLooping = false;
					}
				}
				else if(readingOutput == true){
					line = br.readLine();
					if (line != null)
					{
						log.append(line + "\n");
					}
					else
					{
						keepLooping = false;
					}
				}
				else
				{
					// Still no output: block on the reader until the command writes or ends
					if (--outputRetries == 0)
						readingOutput = true;
					else
						Thread.sleep(1000L);
				}

			}
			// close the reader
			br.close();
			// wait for the end of the process
			statusCode = process.waitFor();
			
			
			if( statusCode == 0 && hasInstallError(log.toString())){
				statusCode = 1;
			}
			Log.d("PocketInstaller", "Executed command "+mCommand+" return code: "+statusCode+" output: "+log);			
		}
		catch (IOException ie)
		{
			Log.d("PocketInstaller", "IO Exception: " + ie.getMessage());
			statusCode = -1;
		}
		catch (Exception e)
		{
			Log.d("PocketInstaller", "Installation failed, exception:" + e.getMessage());
			e.printStackTrace();
			statusCode = -1;
		}
		return statusCode;
	}
	private static boolean hasInstallError(String log){
		return Pattern.compile("failure.*\\[.+\\]").matcher(log.toLowerCase()).find();
	}	
	
	private void stopPocket()
	{
		if (verbose)
		{
			Log.d("PocketInstaller", "stopPocket");
		}
		if (isPocketRunning())
		{
			sendBroadCastIntent(POCKET_COMMAND_INTENT, POCKET_COMMAND_INTENT_SHUTDOWN);
		}
	}
	
	private void killPocket()
	{
		if (verbose)
		{
			Log.d("PocketInstaller", "Kill pocket");
		}
		if (isPocketRunning())
		{
			sendBroadCastIntent(INTENT_ACTION_POCKET_KILL, "");
		}
	}

	private void sendBroadCastIntent(String action, String command)
	{
		if (verbose)
			Log.d("PocketInstaller", "Broadcast Intent" + action);
		AlarmManager m_alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(action);
		if( command.length() > 0)
		{
			intent.putExtra("Command", command);
		}
		PendingIntent pen = PendingIntent.getBroadcast(context.getApplicationContext(), 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		m_alarmMgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, pen);
	}

	
	/*
	 * Send intent message to existing app informing the app to shutdown.
	 */
	private void stopApplication(String mPackageName)
	{
		String action = mPackageName + ".STOP";
		Intent intent = new Intent(action);
		context.sendBroadcast(intent);
	}


	private boolean isPocketRunning()
	{
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningAppProcessInfo process : manager.getRunningAppProcesses())
		{
			if (process.processName.equalsIgnoreCase("com.renladex.applications.TcGraphicActivity"))
			{
				return true;
			}
		}

		return false;
	}
	
	private void startInstallationDelayTimer(int timerDelaySeconds)
	{			
		if (startInstallationDelayTimer != null)
		{
			startInstallationDelayTimer.cancel();
			startInstallationDelayTimer = null;
		}//end if timer is running
		
		startInstallationDelayTimer = new Timer();
		startInstallationDelayTimer.schedule(new TimerTask()
		{		
			
			public void run()
			{					
				// Report the current installation status
				mPackageInstallationCallback.packageInstallationStatus(status);			
			}// end run ()
		}//end Timer task		
		,timerDelaySeconds*1000);
	}

}
