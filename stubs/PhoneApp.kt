/*
 * Stand-in for the phone's start of the app under Robolectric (named in robolectric.properties):
 * puts the stand-ins for the phone's parts in place before any screen opens.
 */
package cc.zallarex.essensplan.stubs

import android.app.Application

class PhoneApp : Application() {
    override fun onCreate() {
        super.onCreate()
        AndroidKeyStoreStub.install()
    }
}
