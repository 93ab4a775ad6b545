/*
 * Callback receiving the grant results of one permission request.
 */
package com.albevex.sdk;

public interface PermissionRequestListener {
    /**
     * One result per requested permission, in request order.
     */
    void onRequestPermissionsResult(int[] grantResults);
}
