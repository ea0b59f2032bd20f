package com.ms.wfc.app;

/**
 * Stand-in for the Microsoft VM's system information class, which no registry serves. Folder 1 is
 * the root for temporary files (this machine's temporary folder), any other the user's own folder.
 */
public class SystemInformation {

	public static String getSpecialFolderPath(int folder) {
		return System.getProperty(folder == 1 ? "java.io.tmpdir" : "user.home");
	}
}
