/*
 * Checks the Health Connect button on MainActivity. A click must start a permission request for a
 * result. When three permissions are granted, the toast must count them.
 */
package cc.zallarex.essensplan.ui

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cc.zallarex.essensplan.data.HealthRepo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PermissionButtonsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun healthConnectButtonRequestsAndToastCountsGranted() {
        rule.onNodeWithText("Health Connect erteilen").performClick()
        // The click must have started an activity for a result, that is, the permission request.
        val request = shadowOf(rule.activity).nextStartedActivityForResult
        assertNotNull(request)
        // Only the first three of HealthRepo.PERMISSIONS are granted before the answer comes back.
        shadowOf(rule.activity.application).grantPermissions(*HealthRepo.PERMISSIONS.take(3).toTypedArray())
        // the permission screen answers with the names it was asked for and their results
        val names = request.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!
        // Each requested name gets its current grant state, so the result reports exactly the
        // three granted ones.
        val results = names.map { rule.activity.checkSelfPermission(it) }.toIntArray()
        shadowOf(rule.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results))
        rule.waitForIdle()
        // The toast is expected to count 3 granted out of 10.
        assertEquals("3 von 10 Schreib-Rechte erteilt", ShadowToast.getTextOfLatestToast())
    }
}
