/*
 * Wraps a caught Exception as a value in a data class.
 */
package at.orf.orfads

data class AdException (val exception: Exception)
