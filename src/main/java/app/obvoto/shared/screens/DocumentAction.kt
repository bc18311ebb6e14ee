/*
 * Names four actions on a document, with no data attached to any of them.
 */
package app.obvoto.shared.screens

enum class DocumentAction { RENAME, DETAILS, OPEN_WITH, DELETE }
