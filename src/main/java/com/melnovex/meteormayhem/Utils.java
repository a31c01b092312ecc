/*
 * Reads a text asset line by line and returns it with every line ending in \n. On an IOException
 * it prints the stack trace and returns whatever was read, which may be an empty string.
 */
package com.melnovex.meteormayhem;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public final class Utils {
	public static String getAsset(Context context, String assetFilename) {
		AssetManager mngr = context.getAssets();
		StringBuffer inputBuffer = new StringBuffer();
		BufferedReader reader = null;
		try {
			reader =
				new BufferedReader(new InputStreamReader(mngr.open(assetFilename, AssetManager.ACCESS_BUFFER)));
			String newLine;
			while ((newLine = reader.readLine()) != null) {
				inputBuffer.append(newLine);
				// readLine strips line terminators, so each line gets a single \n back.
				inputBuffer.append("\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return inputBuffer.toString();
	}
}
