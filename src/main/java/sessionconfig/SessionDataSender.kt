/*
 * Declares a suspending send of string parameters, with callbacks that receive a JSON object or an
 * error string.
 */
package sessionconfig

import org.json.JSONObject

internal interface SessionDataSender {
    suspend fun sendSessionData(
        onParameters: Map<String, String>, onSuccess: suspend (JSONObject) -> Unit, onError: suspend (String) -> Unit
    )
}
