/*
 * Stand-in for Google's APK Expansion zip library, which no registry here serves: only the member that
 * CreateAndPlay calls, written from its caller and the platform's naming of expansion (OBB) files.
 */
package com.android.vending.expansion.zipfile;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class APKExpansionSupport {

	// Paths of the app's main and patch expansion files that exist; a version of 0 asks for none
	public static String[] getExpansionFiles(Context ctx, int mainVersion, int patchVersion)
	{
		List<String> paths = new ArrayList<String>();
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			String packageName = ctx.getPackageName();
			File obbDir = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + packageName);
			String[] kinds = { "main", "patch" };
			int[] versions = { mainVersion, patchVersion };
			for (int i = 0; i < kinds.length; i++) {
				File obb = new File(obbDir, kinds[i] + "." + versions[i] + "." + packageName + ".obb");
				if (versions[i] > 0 && obb.isFile())
					paths.add(obb.getPath());
			}
		}
		return paths.toArray(new String[0]);
	}
}
