/*
 * Wraps one nullable token identifier string in a single-field data class.
 */
package at.orf.android.push.models

data class TokenIdentifier(val tokenIdentifier: String?)
