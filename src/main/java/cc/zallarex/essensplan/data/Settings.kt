/*
 * Stores the app's API keys, login credentials, profile values, shopping preferences and last
 * generated results as strings in an encrypted shared-preferences file, with each entry exposed as
 * a read/write property. Every getter falls back to a fixed default when the key is absent. Every
 * setter writes with apply(), so a later read in the same process sees the new value at once while
 * the disk write finishes in the background.
 */
package cc.zallarex.essensplan.data

import android.content.Context
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

class Settings(context: Context) {
    /**
     * Key names are encrypted deterministically with AES-256-SIV so lookups by name still match.
     * Values use AES-256-GCM under a master key held by the Android keystore.
     */
    private val prefs = EncryptedSharedPreferences.create(
        context, "essensplan_secure",
        MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
    )
    /**
     * Returns def both when the key is missing and when the stored value is null, so every
     * property getter yields a non-null String.
     */
    private fun s(key: String, def: String = "") = prefs.getString(key, def) ?: def
    private fun put(key: String, v: String) = prefs.edit().putString(key, v).apply()

    var claudeKey: String get() = s("claude_key"); set(v) = put("claude_key", v)
    var claudeModel: String get() = s("claude_model", "claude-sonnet-5-5"); set(v) = put("claude_model", v)
    var geminiKey: String get() = s("gemini_key"); set(v) = put("gemini_key", v)
    var geminiModel: String get() = s("gemini_model", "gemini-2.5-flash"); set(v) = put("gemini_model", v)
    var bringEmail: String get() = s("bring_email"); set(v) = put("bring_email", v)
    var bringPassword: String get() = s("bring_pw"); set(v) = put("bring_pw", v)
    var yazioEmail: String get() = s("yazio_email"); set(v) = put("yazio_email", v)
    var yazioPassword: String get() = s("yazio_pw"); set(v) = put("yazio_pw", v)
    /**
     * Numeric profile values such as year and height are kept as text, so callers must parse them
     * and handle input that is not a number.
     */
    var birthYear: String get() = s("birth_year", "1996"); set(v) = put("birth_year", v)
    var heightCm: String get() = s("height_cm", "180"); set(v) = put("height_cm", v)
    var sex: String get() = s("sex", "m"); set(v) = put("sex", v)
    var goal: String get() = s("goal", "Gewicht halten, Muskelaufbau, viel Protein"); set(v) = put("goal", v)
    var dislikes: String get() = s("dislikes", "kein Kaffee"); set(v) = put("dislikes", v)
    var sportKeywords: String get() = s("sport_kw", "crossfit,training,gym,laufen,run,wod,sport"); set(v) = put("sport_kw", v)
    var zip: String get() = s("zip"); set(v) = put("zip", v)
    var stores: String get() = s("stores", "REWE,Edeka,Lidl,Aldi,Kaufland,Penny,Netto"); set(v) = put("stores", v)
    var storage: String get() = s("storage", "Sehr wenig Platz: nur ein kleiner Unterbaukühlschrank mit winzigem Eisfach (kaum Tiefkühlware), zwei volle Hängeschränke, Getränke stehen im Flur (max. 2 Sixpacks Volvic). Kleine Packungen, Frisches nur für 2 bis 3 Tage, lieber öfter einkaufen."); set(v) = put("storage", v)
    /**
     * The default is the text of an empty JSON array, so parsing it before anything was saved
     * gives an empty list rather than an error.
     */
    var lastShopping: String get() = s("last_shopping", "[]"); set(v) = put("last_shopping", v)
    var lastPlan: String get() = s("last_plan"); set(v) = put("last_plan", v)
    var lastPlanTitle: String get() = s("last_plan_title"); set(v) = put("last_plan_title", v)
}
