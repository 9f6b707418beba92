package com.cyvera.skyviewer.service

abstract class AbstractService {
    abstract fun getRequiredPermissions(): Array<String>

    abstract fun getRequiredFeatures(): Array<String>

    fun getRequiredPermissionRequestCode(): Int {
        return getRequiredPermissions().sortedWith(String.CASE_INSENSITIVE_ORDER).hashCode()
    }
}
