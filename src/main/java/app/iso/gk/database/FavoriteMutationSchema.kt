/*
 * Creates favorite_mutations and triggers that track changes to favorites_table. Every statement
 * uses IF NOT EXISTS or OR IGNORE, so install can run again on a database that is already set up.
 */
package app.iso.gk.database

import androidx.sqlite.db.SupportSQLiteDatabase

object FavoriteMutationSchema {
    fun install(db: SupportSQLiteDatabase, seedExisting: Boolean = true) {
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS favorite_mutations " +
                "(id INTEGER NOT NULL PRIMARY KEY, revision TEXT NOT NULL, owner TEXT NOT NULL)"
        )
        // Gives favorites already stored a random revision; rows that are already tracked keep
        // theirs.
        if (seedExisting) {
            db.execSQL(
                "INSERT OR IGNORE INTO favorite_mutations (id, revision, owner) " +
                    "SELECT id, lower(hex(randomblob(16))), '' FROM favorites_table"
            )
        }
        // Every change to a favorite gets a fresh revision with no owner
        listOf("INSERT" to "NEW", "UPDATE" to "NEW", "DELETE" to "OLD").forEach { (operation, row) ->
            val name = "favorite_mutation_${operation.lowercase()}"
            // DELETE uses OLD.id, so a removed favorite's row stays in favorite_mutations with a
            // new revision.
            db.execSQL(
                "CREATE TRIGGER IF NOT EXISTS $name AFTER $operation ON favorites_table BEGIN " +
                    "INSERT OR REPLACE INTO favorite_mutations (id, revision, owner) " +
                    "VALUES ($row.id, lower(hex(randomblob(16))), ''); END"
            )
        }
    }
}
