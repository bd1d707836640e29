/*
 * Callback for BasicActivity.askForPermissions: granted when all requested permissions are held,
 * denied otherwise.
 */
package com.dorderel.basictoolkit.listeners;

public interface PermissionListener {

    void granted();
    void denied();
}
