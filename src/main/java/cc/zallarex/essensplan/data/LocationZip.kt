/*
 * Finds the postcode of the phone's last known coarse location through the Geocoder. Gives null
 * without the location permission, without a fix or without an address.
 */
package cc.zallarex.essensplan.data

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.LocationManager
import java.util.Locale

object LocationZip {
    @Suppress("DEPRECATION") // the blocking Geocoder call; run() is off the main thread
    fun current(context: Context): String? {
        if (context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) return null
        val lm = context.getSystemService(LocationManager::class.java) ?: return null
        val fix = lm.getProviders(true).mapNotNull { lm.getLastKnownLocation(it) }.maxByOrNull { it.time } ?: return null
        return Geocoder(context, Locale.GERMANY).getFromLocation(fix.latitude, fix.longitude, 1)
            ?.firstOrNull()?.postalCode
    }
}
