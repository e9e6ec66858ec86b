/*
 * Resolves a file name to a path in the shared external Downloads directory and hands that path,
 * together with the URL, to the File overload.
 */
package com.dravotro.utils;

import android.os.Environment;

import java.io.File;

public class FileDownloadUtils {
	
	public static void downloadFile(String url, String fileName){
		File file = new File(Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
				fileName);
		downloadFile(url, file);
	}
	
	public static void downloadFile(String url, File filePath) {
	}
}
