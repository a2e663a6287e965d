/*
 * An immutable record of a version check: the local path, the remote path, the remote files
 * directory and the detected version number.
 */
package com.evrelio.nativeapp.tdiflipbook.bookinfo;

public class VersionCheckerResult {
    final String localpath;
    final int version;
    final String remotePath;
    final String remoteFilesDir;

    VersionCheckerResult(String localpath, String remotePath, String remoteFilesDir, int version) {

        this.localpath = localpath;
        this.remotePath = remotePath;
        // Makes sure the directory ends with a slash, so paths can be appended to it directly. For
        // example, "files" becomes "files/" and "files/" is left as it is.
        this.remoteFilesDir = remoteFilesDir + (remoteFilesDir.charAt(remoteFilesDir.length() - 1) == '/' ? "" : "/");
        this.version = version;

    }


    @Override
    public String toString() {
        return "Result Version: " + version + ", localpath:" + localpath + ", remotePath:" + remotePath + ", remoteFilesDir:" + remoteFilesDir;
    }

}
