package com.lanmetra.util;

import android.content.res.AssetManager;
import android.os.Environment;
import android.util.Log;
import android.widget.ProgressBar;

import com.lanmetra.thechurchapp.TheChurchApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class FileUtil
{
	private static boolean externalWritable = false;
	private static boolean externalReadable = false;

	public static AssetManager getAssetManager()
	{
		return TheChurchApp.getContext().getAssets();
	}

	/**
	 * Each chunk is decoded separately with the default charset, so a multibyte character split
	 * across a 4096-byte boundary is corrupted. The stream is not closed here.
	 */
	public static String readStream(final InputStream inputStream) throws IOException
	{
		final StringBuilder stringBuilder = new StringBuilder();

		int numRead;
		final byte buffer[] = new byte[4096]; //dimension must be how much we want to read at time
		while ((numRead = inputStream.read(buffer)) != -1)
			stringBuilder.append(new String(buffer, 0, numRead));

		return stringBuilder.toString();
	}

	// Takes a path of the file to read from the assets folder and returns the file as a string, or null if any errors occurred.
	public static String readAsset(final String path)
	{
		String result = null;

		try
		{
			// The opened asset stream is never closed.
			result = readStream(getAssetManager().open(path));
		}
		catch (IOException e)
		{
			Log.e("FileUtil", e.toString());
		}

		return result;
	}

	/**
	 * Copies to dirPath keeping the file name, then deletes the source. Returns the new path, or
	 * null on any failure, which may leave a partial copy behind.
	 */
	public static String moveFile(String sourcePath, String dirPath)
	{
		String destFilePath = null;

		File sourceFile = new File(sourcePath);
		destFilePath = String.format("%s/%s", dirPath, sourceFile.getName());

		try
		{
			//make sure destination directory exists
			File destDir = new File(dirPath);
			if (!destDir.exists())
				destDir.mkdirs();

			InputStream is = new FileInputStream(sourcePath);
			OutputStream os = new FileOutputStream(destFilePath);

			final byte buffer[] = new byte[4096]; //dimension must be how much we want to read at time
			int numRead;

			while ((numRead = is.read(buffer)) != -1)
				os.write(buffer, 0, numRead);

			is.close();
			os.flush();
			os.close();

			//get rid of source file
			sourceFile.delete();
		}
		catch (Exception e)
		{
			destFilePath = null;
		}

		return destFilePath;
	}

	private static boolean downloadTo(String url, FileOutputStream outStream, ProgressBar pb) {
		boolean done = false;
		try {
			// download the file
			InputStream input = new URL(url).openConnection().getInputStream();

			byte data[] = new byte[8192];
			int read;

			// A zero-byte read ends the loop as well as end of stream. The output stream is closed
			// here only on success.
			while ((read = input.read(data)) > 0) {
				outStream.write(data, 0, read);
			}

			input.close();
			outStream.close();

			done = true;

		} catch (IOException e) {
			Log.e("FileUtil", e.toString(), e);
		}

		return done;
	}

	/**
	 * Writes into the app's external files dir; returns false, after logging, when storage is not
	 * writable or the download fails. The progress bar is never updated.
	 */
	public static boolean downloadToExternal(String url, String destName, ProgressBar pb) {
		boolean done = false;

		refreshStorageState();

		if (externalWritable) {
			final File dir = getExternalFilesDir();
			dir.mkdirs();
			if (dir.exists()) {
				final File dest = new File(dir, destName);

				try {
					dest.createNewFile();
					FileOutputStream outStream = new FileOutputStream(dest);

					done = downloadTo(url, outStream, pb);

				} catch (IOException e) {
					Log.e("FileUtil", "[creating file in external storage] " + e.toString(), e);
				}
			} else {
				Log.w("FileUtil", dir.toString() + " does not exist");
			}
		} else {
			Log.w("FileUtil", "Could not save file, external storage is not writable");
		}

		return done;
	}

	public static String getExtension(String path)
	{
		String ext = null;

		if (path != null)
		{
			// Returns null for a null path and "" when there is no dot. Otherwise it returns the
			// lowercase text after the last dot, cut at the first non-word character, e.g.
			// "a.MP3?x=1" gives "mp3".
			ext = "";
			int i = path.lastIndexOf(".");
			if (i >= 0)
			{
				String name = path.substring(0, i);

				String extString = path.substring(i + 1, path.length());
				String extStrings[] = extString.split("\\W");

				if (extStrings != null)
				{
					ext = extStrings[0].toLowerCase();
				}
			}
		}

		return ext;
	}

	public static void refreshStorageState() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
			externalWritable = true;
			externalReadable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			// We can only read the media
			externalReadable = true;
			externalWritable = false;
		} else {
			// Something else is wrong. It may be one of many other states, but all we need
			//  to know is we can neither read nor write
			externalWritable = false;
			externalReadable = false;
		}
	}

	/**
	 * A missing file or null path gives 0, the same as an empty file.
	 */
	public static long getFileSize(String path)
	{
		long size = 0;

		if (path != null) {
			File file = new File(path);
			if (file.exists())
				size = file.length();
		}

		return size;
	}

	public static File getExternalFilesDir()
	{
		return TheChurchApp.getContext().getExternalFilesDir(null);
	}

	public static void deleteIfExists(String destination) {
		if (fileExists(destination)) {
			File file = new File(destination);
			file.delete();
		}
	}

	public static boolean fileExists(String destination) {
		return (destination != null) && new File(destination).exists();
	}
}
