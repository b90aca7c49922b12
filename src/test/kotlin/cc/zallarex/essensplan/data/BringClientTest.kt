package cc.zallarex.essensplan.data

import cc.zallarex.essensplan.stubs.BringStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BringClientTest {
    @Test
    fun aFailedLoginAddsNothing() {
        assertThrows(HttpException::class.java) { BringClient(BringStandIn.email, "falsch").addItems(listOf("Reis" to "1 kg")) }
        assertTrue(BringStandIn.lists.values.all { it.isEmpty() })
    }

    @Test
    fun aRejectedItemIsNotCounted() {
        // Of three pairs, only the one with the empty name is expected to be refused, so 2 arrive;
        // an ampersand in the name and an empty specification still go through.
        val added = BringClient(BringStandIn.email, BringStandIn.password).addItems(listOf("Reis" to "1 kg", "" to "2", "Milch & Co" to ""))
        assertEquals(2, added)
        assertEquals(mapOf("Reis" to "1 kg", "Milch & Co" to ""), BringStandIn.lists[BringStandIn.listUuid])
    }
}
