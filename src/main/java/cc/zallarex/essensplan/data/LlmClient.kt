/*
 * Sends the planner's system text and prompt to a language model and returns its answer with the
 * provider that gave it. Claude's Messages API comes first; Gemini's generateContent is the
 * reserve when Claude has no key or fails. When neither answers, the error names both reasons.
 * Calls block on the shared Http client.
 */
package cc.zallarex.essensplan.data

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps only the Settings and reads keys and model names from it on every call, so a changed key
 * applies to the next complete without a new client.
 */
class LlmClient(private val settings: Settings) {

    /**
     * provider is a display string with the model in parentheses, such as "Gemini (<model>)",
     * which callers show after "Fertig".
     */
    data class Result(val text: String, val provider: String)

    /**
     * runCatching is inline, so the return inside its lambda leaves complete at once with Claude's
     * answer; only a thrown exception falls through, and exceptionOrNull keeps it for the final
     * message.
     */
    fun complete(system: String, prompt: String): Result {
        val claude = runCatching {
            // A blank key fails here through require, with no request sent, and its message "kein
            // API-Key" ends up in the combined error.
            require(settings.claudeKey.isNotBlank()) { "kein API-Key" }
            return Result(claude(system, prompt), "Claude (${settings.claudeModel})")
        }.exceptionOrNull()
        /**
         * Reached only after Claude threw, whether for a missing key, an HTTP error or a response
         * it could not parse.
         */
        val gemini = runCatching {
            require(settings.geminiKey.isNotBlank()) { "kein API-Key" }
            return Result(gemini(system, prompt), "Gemini (${settings.geminiModel})")
        }.exceptionOrNull()
        /**
         * Both messages are joined, for example "Claude: kein API-Key; Gemini: " followed by the
         * HTTP failure's message.
         */
        throw IllegalStateException("Keine KI erreichbar. Claude: ${claude?.message}; Gemini: ${gemini?.message}")
    }

    private fun claude(system: String, prompt: String): String {
        // The system text is a top-level field and the prompt is the single user message;
        // max_tokens caps the length of the answer.
        val body = JSONObject()
            .put("model", settings.claudeModel)
            .put("max_tokens", 16000)
            .put("system", system)
            .put("messages", JSONArray().put(JSONObject().put("role", "user").put("content", prompt)))
        val req = Request.Builder().url("https://api.anthropic.com/v1/messages")
            .header("x-api-key", settings.claudeKey)
            .header("anthropic-version", "2023-06-01")
            .post(body.toString().toRequestBody(JSON))
            .build()
        // Only blocks of type "text" are joined and other block types are dropped; a reply without
        // "content" throws JSONException, which complete counts as a Claude failure.
        val content = JSONObject(post(req)).getJSONArray("content")
        return (0 until content.length()).map { content.getJSONObject(it) }
            .filter { it.optString("type") == "text" }.joinToString("") { it.getString("text") }
    }

    private fun gemini(system: String, prompt: String): String {
        // Builds {"parts":[{"text":t}]}; the prompt's copy also gets the role "user", while the
        // system instruction gets no role.
        fun text(t: String) = JSONObject().put("parts", JSONArray().put(JSONObject().put("text", t)))
        val body = JSONObject()
            .put("systemInstruction", text(system))
            .put("contents", JSONArray().put(text(prompt).put("role", "user")))
        val req = Request.Builder()
            .url("https://generativelanguage.googleapis.com/v1beta/models/${settings.geminiModel}:generateContent")
            .header("x-goog-api-key", settings.geminiKey)
            .post(body.toString().toRequestBody(JSON))
            .build()
        // Only the first candidate is read, and a reply without candidates throws, which complete
        // counts as a Gemini failure.
        val parts = JSONObject(post(req)).getJSONArray("candidates").getJSONObject(0)
            .getJSONObject("content").getJSONArray("parts")
        // A part without text adds an empty string through optString, so it never breaks the join.
        return (0 until parts.length()).joinToString("") { parts.getJSONObject(it).optString("text") }
    }

    /**
     * Blocks the calling thread; use closes the response. The body is read before the status
     * check, so an error's body travels inside HttpException, and a missing body becomes "".
     */
    private fun post(req: Request): String =
        Http.client.newCall(req).execute().use { r ->
            val body = r.body?.string().orEmpty()
            if (!r.isSuccessful) throw HttpException(r.code, body)
            body
        }

    private companion object {
        val JSON = "application/json".toMediaType()
    }
}
