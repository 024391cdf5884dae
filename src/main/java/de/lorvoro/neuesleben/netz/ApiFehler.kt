/*
 * Exception for failed server calls, carrying the HTTP status and an error code, where status 401
 * reads as signed out.
 */
package de.lorvoro.neuesleben.netz

/** [httpCode] 0 bedeutet kein Netz. */
class ApiFehler(
    val httpCode: Int,
    val fehlercode: String,
    meldung: String
) : Exception(meldung) {

    val netzfehler get() = httpCode == 0
    val abgemeldet get() = httpCode == 401
}
