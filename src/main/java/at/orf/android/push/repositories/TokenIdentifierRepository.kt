/*
 * Stores one token identifier string in SharedPreferences under one key; a missing value reads
 * back as empty.
 */
package at.orf.android.push.repositories

import android.content.SharedPreferences

import com.google.gson.Gson

class TokenIdentifierRepository(val gson: Gson, val sharedPreferences: SharedPreferences) {

    fun getTokenIdentifier(): String = sharedPreferences.getString("PUSH_TOKEN_IDENTIFIER", "") ?: ""
    fun saveTokenIdentifier(tokenIdentifier: String) {
        sharedPreferences.edit().putString("PUSH_TOKEN_IDENTIFIER", tokenIdentifier).apply()
    }

    fun storeHasData(): Boolean {
        // Saving an empty identifier also makes this report false.
        return sharedPreferences.getString("PUSH_TOKEN_IDENTIFIER", "") != ""
    }
}
