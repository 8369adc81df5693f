package com.hjq.permissions;

import java.util.List;

/** Stand-in for the permission library's callback (not served by any registry). */
public interface OnPermissionCallback {

    /**
     * @param permissions the requested permissions that are held
     * @param all         whether every requested permission is held
     */
    void onGranted(List<String> permissions, boolean all);
}
