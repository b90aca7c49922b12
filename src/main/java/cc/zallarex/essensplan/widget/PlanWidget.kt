/*
 * Shows a home-screen widget with a fixed heading and a status line built from the last plan title
 * stored in Settings. Tapping anywhere on it opens PlanActivity. The title is read once in
 * provideGlance, before the content is composed, so the widget shows the value read on that call.
 */
package cc.zallarex.essensplan.widget

import android.content.Context
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.action.actionParametersOf
import androidx.glance.action.actionStartActivity
import androidx.glance.action.clickable
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.cornerRadius
import androidx.glance.appwidget.provideContent
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Column
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.padding
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import cc.zallarex.essensplan.data.Settings
import cc.zallarex.essensplan.ui.PlanActivity

/** Minimales Glance-Widget: Tippen oeffnet die App (PlanActivity). */
class PlanWidget : GlanceAppWidget() {

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        // Settings is read here in the suspend body, outside provideContent, so the composed
        // content only uses this captured string.
        val last = Settings(context).lastPlanTitle
        provideContent {
            // The click action sits on the full-size root column, so a tap anywhere on the widget
            // starts PlanActivity with empty action parameters.
            Column(
                modifier = GlanceModifier
                    .fillMaxSize()
                    .cornerRadius(20.dp)
                    .background(ColorProvider(Color(0xFF1E2A22)))
                    .padding(12.dp)
                    .clickable(actionStartActivity<PlanActivity>(actionParametersOf())),
                verticalAlignment = Alignment.CenterVertically,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    "\uD83E\uDD57 Essensplan",
                    style = TextStyle(
                        color = ColorProvider(Color.White),
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold
                    )
                )
                // A blank title (empty or whitespace only) shows the prompt; a title such as
                // "Pasta" shows "Zuletzt: Pasta".
                Text(
                    if (last.isBlank()) "Tippen zum Erstellen" else "Zuletzt: $last",
                    style = TextStyle(color = ColorProvider(Color(0xFFB5C9BB)), fontSize = 12.sp)
                )
            }
        }
    }
}
