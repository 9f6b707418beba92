/*
 * Registers a created service's binder with the shadow application for an explicit intent to that
 * class, so a bindService call with an equal intent connects to it; tests then read the service's
 * state from the returned instance.
 */
package com.cyvera.skyviewer

import android.app.Service
import android.content.ComponentName
import android.content.Intent
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Lets bindService reach the real service through its own binder, as Android would. */
fun <T : Service> bindable(serviceClass: Class<T>): T {
    val app = RuntimeEnvironment.getApplication()
    val service = Robolectric.buildService(serviceClass).create().get()
    val intent = Intent(app, serviceClass)
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
        intent, ComponentName(app, serviceClass), service.onBind(intent)
    )
    return service
}
