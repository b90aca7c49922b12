/*
 * Stand-in for the phone's start of the app under Robolectric (named in robolectric.properties):
 * puts the stand-ins for the phone's parts and the outside servers in place, with the data of
 * stubs/data, before any screen opens. WorkManager, which Glance renders the widget through, is
 * initialized here, as the manifest merger's entries would do in a real build.
 */
package cc.zallarex.essensplan.stubs

import android.app.Application
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import org.robolectric.Robolectric

class PhoneApp : Application() {
    override fun onCreate() {
        super.onCreate()
        AndroidKeyStoreStub.install()
        ServerStandIn.install()
        Robolectric.setupContentProvider(CalendarStandIn::class.java, "com.android.calendar")
        // each test's application gets a WorkManager of its own
        val work = Configuration.Builder().build()
        WorkManagerImpl.setDelegate(WorkManagerImpl(this, work, WorkManagerTaskExecutor(work.taskExecutor)))
        PhoneData.load(this)
    }
}
