package de.lorvoro.neuesleben.netz

const val ANTWORT_UNKLAR = "Der Server antwortet gerade nicht wie erwartet. Bitte später erneut versuchen."

/** Sperre rund um den Token. */
private val tokenSperre = Any()
