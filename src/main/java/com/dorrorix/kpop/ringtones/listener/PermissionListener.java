/*
 * Callback that receives a permission result as a boxed Boolean, which can be null.
 */
package com.dorrorix.kpop.ringtones.listener;

public interface PermissionListener {
    void onEvent(Boolean permissionGranted);
}
