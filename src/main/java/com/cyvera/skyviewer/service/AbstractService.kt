/*
 * Lets a service declare the permissions and features it needs, with a request code that does not
 * depend on permission order.
 */
package com.cyvera.skyviewer.service

abstract class AbstractService {
    abstract val requiredPermissions: Array<String>

    abstract val requiredFeatures: Array<String>

    fun getRequiredPermissionRequestCode(): Int {
        // request codes must fit in the lower 16 bits
        return requiredPermissions.sortedWith(String.CASE_INSENSITIVE_ORDER).hashCode() and 0xFFFF
    }
}
