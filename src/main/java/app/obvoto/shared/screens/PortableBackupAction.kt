/*
 * Names the eight portable backup actions, from preparing and saving to loading and auditing.
 */
package app.obvoto.shared.screens

enum class PortableBackupAction {
    PREPARE,
    SAVE_REVIEWED,
    SAVE_IN_FOLDER,
    MANAGE_ACCESS,
    LOAD,
    LOAD_RECOVERY,
    REVIEW,
    AUDIT_REFERENCES,
}
