package de.lorvoro.neuesleben.netz

import org.json.JSONObject

/** Liest ein Feld nur, wenn es wirklich belegt ist; "0" zählt nur bei "value". */
fun JSONObject.text(key: String): String? {
    if (isNull(key)) return null
    val v = optString(key)
    // && binds before ||, so "0" is rejected for every key except "value", while blank and "null"
    // are rejected for all keys.
    if (v.isBlank() || v == "null" || v == "0" && key != "value") return null
    return v
}
