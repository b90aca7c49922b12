/*
 * Turns body data, settings and calendar events into a calorie and protein target for each
 * requested day. targets computes one BMR and a capped activity allowance. For each day it then
 * adds training calories from timed sport events and a bonus for all-day non-sport events, and
 * builds a text note.
 */
package cc.zallarex.essensplan.data

import java.time.LocalDate

/**
 * Verbrauchs-Modell: Grundumsatz (Katch-McArdle wenn KFA vorhanden, sonst Mifflin) + aktive Kalorien
 * (Schnitt der letzten 14 Tage, gedeckelt, × 0,6), ersatzweise ein Standard-Aktivitätsfaktor,
 * plus Trainingsverbrauch der Sport-Termine im Kalender.
 */
object Energy {

    data class DayTarget(val day: LocalDate, val kcal: Int, val proteinG: Int, val note: String)

    /**
     * With body fat, 80 kg at 20 % gives 370 + 21.6 × 64 = 1752.4. Without it, 80 kg, 180 cm, age
     * 30 and male gives 800 + 1125 − 150 + 5 = 1780.
     */
    fun bmr(weightKg: Double, bodyFatPct: Double?, heightCm: Double, age: Int, male: Boolean): Double =
        if (bodyFatPct != null) 370 + 21.6 * weightKg * (1 - bodyFatPct / 100)           // Katch-McArdle
        else 10 * weightKg + 6.25 * heightCm - 5 * age + (if (male) 5 else -161)          // Mifflin

    /**
     * Rules are checked in order, so a title containing both run and bike uses 11 kcal per minute,
     * and unmatched titles get 10.
     */
    private fun kcalPerMin(title: String): Double {
        val t = title.lowercase()
        return when {
            "lauf" in t || "run" in t -> 11.0
            "rad" in t || "bike" in t -> 9.0
            "yoga" in t || "mobility" in t -> 3.5
            "schwimm" in t || "swim" in t -> 9.0
            else -> 10.0                                                                  // übrige Sportarten
        }
    }

    fun targets(
        days: List<LocalDate>,
        events: List<CalendarRepo.Event>,
        health: HealthRepo.Snapshot,
        settings: Settings
    ): List<DayTarget> {
        val weight = health.weightKg ?: 80.0
        val height = health.heightCm ?: settings.heightCm.toDoubleOrNull() ?: 180.0
        // Age is the difference in calendar years only; an unparsable birth year falls back to
        // 1996.
        val age = LocalDate.now().year - (settings.birthYear.toIntOrNull() ?: 1996)
        val bmr = bmr(weight, health.bodyFatPct, height, age, male = settings.sex != "w")

        // Aktive Kcal: 14-Tage-Schnitt (ersatzweise 0,35×BMR), Deckel 0,5×BMR, dann × 0,6.
        val active = (health.avgActiveKcal14d ?: 0.35 * bmr)
            .coerceAtMost(0.5 * bmr) * 0.6

        // Without body fat, lean mass is taken as 82 % of weight.
        val leanMass = health.bodyFatPct?.let { weight * (1 - it / 100) } ?: (weight * 0.82)

        return days.map { day ->
            val dayEvents = events.filter { it.day == day }
            val sportEvents = dayEvents.filter { it.isSport && !it.allDay }
            val trainingKcal = sportEvents.sumOf { it.minutes * kcalPerMin(it.title) }
            val restDay = dayEvents.any { it.allDay && !it.isSport }
            // With a BMR of 1780 and no activity history, active is 0.35 × 1780 = 623 (under the
            // 890 cap) × 0.6 = 373.8. A 60-minute run adds 660, so the total of 2813.8 becomes
            // 2813.
            val kcal = bmr + active + trainingKcal + (if (restDay) 150 else 0)
            // For 80 kg without body fat, 65.6 kg × 2.4 on a sport day gives 157 g.
            val protein = (leanMass * (if (sportEvents.isNotEmpty()) 2.4 else 2.0)).toInt()
            val note = buildString {
                if (sportEvents.isNotEmpty()) append("Sport: " + sportEvents.joinToString { "${it.title} ${it.minutes} min" })
                val other = dayEvents.filter { !it.isSport }.map { it.title }
                if (other.isNotEmpty()) {
                    if (isNotEmpty()) append(" | ")
                    append("Termine: " + other.joinToString())
                }
            }
            DayTarget(day, kcal.toInt(), protein, note)
        }
    }
}
