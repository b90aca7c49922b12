/*
 * Builds a one-screen setup form in Compose. It asks for Health Connect, calendar and
 * coarse-location permissions and edits the values kept in Settings. One Settings instance is
 * created in onCreate and captured by every field: each field reads its current value from it, and
 * its change lambda writes the new text straight back to the matching property. Two
 * activity-result launchers are registered during composition and fired by the buttons. Buttons at
 * the end open VorratActivity and PlanActivity.
 */
package cc.zallarex.essensplan.ui

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.health.connect.client.PermissionController
import cc.zallarex.essensplan.data.HealthRepo
import cc.zallarex.essensplan.data.Settings

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Created once per onCreate and captured by the setContent lambda, so every Field below
        // reads from and assigns to this same object.
        val s = Settings(this)
        setContent {
            // Launchers have to be created with rememberLauncherForActivityResult inside
            // composition, so they are registered before a button can launch them. The toast
            // compares the count that HealthRepo.granted reports for this context with the size of
            // HealthRepo.PERMISSIONS, for example "3 von 5 Schreib-Rechte erteilt".
            val hcLauncher = rememberLauncherForActivityResult(
                PermissionController.createRequestPermissionResultContract()
            ) { granted -> Toast.makeText(this, "${HealthRepo.granted(this).size} von ${HealthRepo.PERMISSIONS.size} Schreib-Rechte erteilt", Toast.LENGTH_LONG).show() }
            // One RequestPermission launcher serves both the calendar button and the location
            // button. Each launch asks for a single permission string, and the empty callback
            // drops the boolean result, so neither button gives feedback.
            val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}

            MaterialTheme {
                Surface {
                    // Setup screen: scrollable column of permission buttons and settings fields
                    Column(Modifier.padding(20.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        Text("Einrichtung", style = MaterialTheme.typography.headlineSmall)
                        // Launches with the whole HealthRepo.PERMISSIONS set, so one request
                        // covers every Health Connect permission in it.
                        Button(onClick = { hcLauncher.launch(HealthRepo.PERMISSIONS) }) { Text("Health Connect erteilen") }
                        Button(onClick = { permissionLauncher.launch(Manifest.permission.READ_CALENDAR) }) { Text("Kalender erlauben") }
                        // Coarse location is tied to the postcode, whose label says an empty PLZ
                        // is filled from the phone location.
                        Button(onClick = { permissionLauncher.launch(Manifest.permission.ACCESS_COARSE_LOCATION) }) { Text("Standort erlauben (zum PLZ füllen)") }

                        Section("KI")
                        // Each Field gets a label, the current value read from s, and a lambda
                        // that assigns the edited value back to the same property. secret = true
                        // is passed for API keys and passwords.
                        Field("Claude API-Key", s.claudeKey, secret = true) { s.claudeKey = it }
                        Field("Claude Modell", s.claudeModel) { s.claudeModel = it }
                        Field("Gemini API-Key (Reserve)", s.geminiKey, secret = true) { s.geminiKey = it }
                        Field("Gemini Modell", s.geminiModel) { s.geminiModel = it }

                        Section("YAZIO")
                        Field("E-Mail", s.yazioEmail) { s.yazioEmail = it }
                        Field("Passwort", s.yazioPassword, secret = true) { s.yazioPassword = it }

                        Section("Bring!")
                        Field("E-Mail", s.bringEmail) { s.bringEmail = it }
                        Field("Passwort", s.bringPassword, secret = true) { s.bringPassword = it }

                        Section("Supermärkte")
                        // number = true is passed only for PLZ, birth year and height.
                        Field("PLZ (leer = aus Handystandort)", s.zip, number = true) { s.zip = it }
                        Field("Märkte in deiner Nähe (Komma)", s.stores) { s.stores = it }
                        Field("Lagerplatz", s.storage) { s.storage = it }
                        // Starts VorratActivity with a plain explicit intent that carries no
                        // extras.
                        Button(onClick = { startActivity(Intent(this@MainActivity, VorratActivity::class.java)) }) { Text("Vorrat zählen") }

                        Section("Profil")
                        Field("Geburtsjahr", s.birthYear, number = true) { s.birthYear = it }
                        Field("Größe in cm", s.heightCm, number = true) { s.heightCm = it }
                        Field("Geschlecht (m/w)", s.sex) { s.sex = it }
                        Field("Ziel", s.goal) { s.goal = it }
                        Field("Mag ich nicht / Unverträglichkeiten", s.dislikes) { s.dislikes = it }
                        Field("Sport-Stichwörter im Kalender (Komma)", s.sportKeywords) { s.sportKeywords = it }

                        Spacer(Modifier.height(8.dp))
                        // Same kind of explicit intent for PlanActivity, placed last after an 8 dp
                        // spacer.
                        Button(onClick = { startActivity(Intent(this@MainActivity, PlanActivity::class.java)) }) { Text("Mahlzeitenplan") }
                    }
                }
            }
        }
    }
}
