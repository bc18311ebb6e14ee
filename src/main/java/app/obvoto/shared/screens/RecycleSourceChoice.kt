/*
 * Pairs an optional id with a display title.
 */
package app.obvoto.shared.screens

data class RecycleSourceChoice(val id: String?, val title: String)
