package com.renladex.playinstaller21;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.regex.Pattern;

public class ShellCommand
{
	public static final String SUPRESS_ERROR = "supressError";
	
	private String mCommand;
	
	private boolean mSuppressError = false;
	
	public ShellCommand( String command, boolean suppressError)
	{
		mCommand = command;
		mSuppressError = suppressError;
	}
	
	/**
	 * Executes the interprocess call with the given command.
	 * @return 
	 * 		true if successful			 
	 */
	public boolean execute()
	{
		Log.d("PocketInstaller", "Execute command '" + mCommand);
		return executeCommand(mCommand, mSuppressError);
	}	
	
	
	/**
	 * Executes a shell command.
	 * 
	 * @param mCommand
	 *            The command to be executed
	 * @param suppressError
	 * 			  If true, the result is always true
	 * @return
	 * 		true if suppressError is true or the exit status is 0,
	 *      false otherwise
	 */
	public static boolean executeCommand(String mCommand, boolean suppressError)
	{
		int statusCode = -1;
		try
		{
			String[] cmd =
			{ "temsfunrunner", "/system/bin/sh", "-e", "-c", mCommand };
			Log.d("PocketInstaller", "Execute command '" +mCommand+"'");

			ProcessBuilder ps = new ProcessBuilder().command(cmd).redirectErrorStream(true);
			Process process = ps.start();
			BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
			StringBuilder log = new StringBuilder();
			// read the output of the process
			String line;
			boolean keepLooping = true;
			int outputRetries = 10;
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
						Thread.sleep(100L);
				}

			}
			// close the reader
			br.close();
			// wait for the end of the process
			statusCode = process.waitFor();

			Log.d("PocketInstaller", "Executed command '" +mCommand+"' return code: "+statusCode+" output: "+log);			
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
		if( suppressError )
			return true;
		else if (statusCode != 0 )
			return false; 	
		else
			return true;
	}
		
	private static boolean hasOutputError(String log){
		return Pattern.compile("failure.*\\[.+\\]").matcher(log.toLowerCase()).find();
	}	
}
