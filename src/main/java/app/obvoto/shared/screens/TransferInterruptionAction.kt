/*
 * Responses to an interrupted transfer: cancel, continue or wait.
 */
package app.obvoto.shared.screens

enum class TransferInterruptionAction { CANCEL, CONTINUE, WAIT }
