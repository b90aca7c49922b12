/*
 * Registers the Glance widget with the Android app-widget system; this receiver passes rendering
 * to a PlanWidget instance.
 */
package cc.zallarex.essensplan.widget

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

/** AppWidgetProvider-Empfaenger fuer das Glance-Widget. */
class PlanWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = PlanWidget()
}
