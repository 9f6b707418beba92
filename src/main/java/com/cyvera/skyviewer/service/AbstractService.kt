package com.cyvera.skyviewer.service

abstract class AbstractService {
    abstract val requiredPermissions: Array<String>

    abstract val requiredFeatures: Array<String>

    fun getRequiredPermissionRequestCode(): Int {
        return requiredPermissions.sortedWith(String.CASE_INSENSITIVE_ORDER).hashCode()
    }
}
