/*
 * Stand-in for the phone's geocoder (Robolectric's own shadow holds addresses per Geocoder object,
 * and the app makes a new one each time): answers getFromLocation with the addresses it holds,
 * nearest first.
 */
package cc.zallarex.essensplan.stubs

import android.location.Address
import android.location.Geocoder
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(Geocoder::class)
class GeocoderStandIn {
    companion object {
        val addresses = mutableListOf<Address>()

        @JvmStatic
        @Implementation
        fun isPresent() = true
    }

    @Implementation
    fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> =
        addresses.sortedBy { (it.latitude - latitude) * (it.latitude - latitude) + (it.longitude - longitude) * (it.longitude - longitude) }
            .take(maxResults)
}
