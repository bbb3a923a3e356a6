/*
 * Callback for installer reports: pending package names and a success flag.
 */
package com.renladex.playinstaller21;

public interface IPackageInstallationCallback {
    void pendingInstallations(String[] packageName);
    void packageInstallationStatus(boolean success);
}
