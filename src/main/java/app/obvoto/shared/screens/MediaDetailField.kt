/*
 * Holds a text value together with a label that may be null.
 */
package app.obvoto.shared.screens

data class MediaDetailField(val label: String?, val value: String)
