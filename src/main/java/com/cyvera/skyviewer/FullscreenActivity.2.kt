package com.cyvera.skyviewer

/**
 * Request code for the settings screen; any integer works if no other request code in this
 * activity uses it.
 */
private const val REQUEST_SETTINGS = 1234
