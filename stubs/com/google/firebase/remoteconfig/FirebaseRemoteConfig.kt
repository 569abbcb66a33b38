// Stand-in for Firebase Remote Config: no server; a key with no value gives Firebase's static
// defaults (0, ""). Values are set only by setValue (tests).
package com.google.firebase.remoteconfig

class FirebaseRemoteConfig private constructor() {
    private val values = HashMap<String, String>()

    fun setValue(key: String, value: Any) {
        values[key] = value.toString()
    }

    fun getLong(key: String): Long = values[key]?.toLongOrNull() ?: 0L

    fun getString(key: String): String = values[key] ?: ""

    companion object {
        private val instance = FirebaseRemoteConfig()

        @JvmStatic
        fun getInstance(): FirebaseRemoteConfig = instance
    }
}
