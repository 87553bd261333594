package com.galvitix.privacy;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class UpdatableFile {
	
	private String serverUrl;
	private Context context;
	private static final int	BUFFER_SIZE	= 4096;
	private final String SEPARATOR = "/";
	private static final String FILE_ANDROID_ASSET = "file:///android_asset/";
		
	/**
	 * A base without a trailing slash gets one, so a base ending in docs becomes docs/ and the
	 * file pp.htm is fetched from docs/pp.htm.
	 */
	public UpdatableFile(String serverUrl, Context context) {
		this.serverUrl = serverUrl;
		if(this.serverUrl.endsWith(SEPARATOR) == false)
			this.serverUrl += SEPARATOR;
		this.context = context;
		
	}
		
	/**
	 * The returned path is a plain filesystem path when the file is on disk, or an asset URL when
	 * it is not. An IOException escapes only when the bundled asset cannot be opened.
	 */
	public String getFilePath(String fileName) throws IOException
	{
		String filePath;
		File file = context.getFileStreamPath(fileName);
		
		try {
			downloadFile(file);
		} catch(IOException ex) {
			ex.printStackTrace();
		}
				
		// Opening the asset throws if the bundled file is missing
		InputStream is =
		   context.getAssets().open(fileName);
		is.close();
		
		
		if(file.exists()){
			filePath = file.getPath();
		}
		else{
			filePath = FILE_ANDROID_ASSET + fileName;
		}
		return filePath;
	}
		
	/**
	 * Streams to a sibling .part file and renames it over the target only after every byte is
	 * written, so a failed transfer never replaces a file that is already there. The finally block
	 * deletes whatever .part file is left.
	 */
	private void downloadFile(File file) throws IOException
	{
		URL url = new URL(this.serverUrl+file.getName());
		Log.i("url", this.serverUrl+file.getName());
		Log.i("url", url.getPath());
		InputStream input = url.openStream();
		try {
			File download = new File(file.getPath() + ".part");
			FileOutputStream output = new FileOutputStream (download);
			try {
			    byte[] buffer = new byte[BUFFER_SIZE];
			    int bytesRead = 0;
			    while ((bytesRead = input.read(buffer, 0, buffer.length)) >= 0) {
			        output.write(buffer, 0, bytesRead);
			    }
			    output.flush();
			    output.close();
			    download.renameTo(file);
			}
			catch(IOException ex)
			{
				ex.printStackTrace();
				Log.i("UpdatableFile", "Fail to write the file!");
			}
			finally
			{
				output.close();
				download.delete();
			}
		}
		finally
		{
			input.close();
		}
	}
}
