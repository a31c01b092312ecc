/*
 * Keeps one high score in an app-private file named HIGHSCORE by serializing a Persistable that
 * holds it. getHighScore gives 0 when the file is absent or cannot be read, and setHighScore
 * overwrites it. Each call opens and closes its own stream, and the only state kept is the context
 * and the file name.
 */
package com.melnovex.meteormayhem;

import android.content.Context;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/* 
 * This stores persistent data between sessions.
 * This is done by serializing objects created from the
 * Persistable class.
 */
public class Persistence
{
	private static final String TAG = "Persistence";
	private String filename = "HIGHSCORE";
	private Context context;
	
	public Persistence(Context context)
	{
		this.context = context;
	}
	
	public int getHighScore()
	{
		// Null means the file does not exist yet or could not be opened.
		FileInputStream inputStream = getInputStream();
		if(inputStream != null)
		{
			try
			{
				ObjectInputStream objStream = new ObjectInputStream(inputStream);
				Persistable data = (Persistable)objStream.readObject();
				// The finally block still closes the stream after this return.
				return data.highscore;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			catch (ClassNotFoundException e)
			{
				Log.d(TAG, "Could not find serialized class");
				e.printStackTrace();
			}
			finally
			{
				try
				{
					inputStream.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		
		// Reached on first run, on a read error or when the stored class cannot be resolved.
		return 0;
	}
	
	public void setHighScore(int highScore)
	{
		FileOutputStream outputStream = getOutputStream();
		if(outputStream != null)
		{
			try
			{
				Persistable data = new Persistable();
				data.highscore = highScore;
				
				// Closing the object stream also closes the file stream beneath it.
				ObjectOutputStream objStream = new ObjectOutputStream(outputStream);			
				objStream.writeObject(data);
				objStream.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();				
				Log.d(TAG, "There was a File I/O exception while writing");
			}
		}
	}
	
	private FileInputStream getInputStream()
	{
		boolean fileExists = false;
		
		// Get list of existing files
		String[] files = context.fileList();
		// Checking the app's file list first, case-insensitively, avoids a FileNotFoundException
		// on the first run before any score has been saved.
		for(String name : files)
		{
			if(name.equalsIgnoreCase(filename))
			{
				fileExists = true;
				break;
			}
		}	
		
		FileInputStream inputStream = null;
		if(fileExists)
		{
			try
			{
				inputStream = context.openFileInput(filename);
			}
			catch (FileNotFoundException e)
			{
				e.printStackTrace();
				Log.d(TAG, "There was an exception opening the input stream");
			}
		}
		
		return inputStream;
	}
	
	private FileOutputStream getOutputStream()
	{
		FileOutputStream outputStream = null;
		
		try
		{
			// MODE_PRIVATE truncates an existing file, so each save replaces the previous score.
			outputStream = context.openFileOutput(filename, Context.MODE_PRIVATE);
		}	
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
			Log.d(TAG, "There was an exception opening the output stream");
		}
		
		return outputStream;
	}
}
