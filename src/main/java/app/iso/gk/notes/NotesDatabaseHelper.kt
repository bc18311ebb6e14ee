package app.iso.gk.notes

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

internal class NotesDatabaseHelper(name: String, context: Context) :
    SQLiteOpenHelper(context, name, null, 4) {

    override fun onConfigure(db: SQLiteDatabase) { db.setForeignKeyConstraintsEnabled(true) }

    /**
     * Attachments belong to a note and allow one row per uri and kind in that note; recordings are
     * keyed only by profile and id and have no link to notes.
     */
    private fun extras(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE attachments (profile TEXT NOT NULL,note TEXT NOT NULL,id TEXT NOT NULL,uri TEXT NOT NULL," +
                "name TEXT NOT NULL,mime TEXT NOT NULL,kind TEXT NOT NULL,path TEXT,search TEXT NOT NULL," +
                "PRIMARY KEY(profile,note,id),UNIQUE(profile,note,uri,kind),FOREIGN KEY(profile,note) REFERENCES notes(profile,id) ON DELETE CASCADE)",
        )
        db.execSQL(
            "CREATE TABLE recordings (profile TEXT NOT NULL,id TEXT NOT NULL,name TEXT NOT NULL," +
                "path TEXT NOT NULL,duration INTEGER NOT NULL,created INTEGER NOT NULL,PRIMARY KEY(profile,id))",
        )
    }

    private fun todos(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE todo_items (profile TEXT NOT NULL,note TEXT NOT NULL,id TEXT NOT NULL,text TEXT NOT NULL," +
                "search TEXT NOT NULL,done INTEGER NOT NULL DEFAULT 0,position INTEGER NOT NULL DEFAULT 0," +
                "attachment_note TEXT NOT NULL DEFAULT ''," +
                "PRIMARY KEY(profile,note,id),FOREIGN KEY(profile,note) REFERENCES notes(profile,id) ON DELETE CASCADE)",
        )
        // A note has at most one reminder, because the key is profile and note.
        db.execSQL(
            "CREATE TABLE todo_reminders (profile TEXT NOT NULL,note TEXT NOT NULL,due INTEGER NOT NULL," +
                "PRIMARY KEY(profile,note),FOREIGN KEY(profile,note) REFERENCES notes(profile,id) ON DELETE CASCADE)",
        )
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE notes (profile TEXT NOT NULL,id TEXT NOT NULL,title TEXT NOT NULL,body TEXT NOT NULL," +
                "kind TEXT NOT NULL DEFAULT 'note',position INTEGER NOT NULL DEFAULT 0,search TEXT NOT NULL," +
                "created INTEGER NOT NULL,updated INTEGER NOT NULL,PRIMARY KEY(profile,id))",
        )
        db.execSQL("CREATE INDEX notes_profile_updated ON notes(profile,updated DESC)")
        extras(db)
        todos(db)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 2) extras(db)
        if (oldVersion < 3) {
            db.execSQL("ALTER TABLE notes ADD COLUMN kind TEXT NOT NULL DEFAULT 'note'")
            todos(db)
        }
        if (oldVersion < 4) {
            db.execSQL("ALTER TABLE notes ADD COLUMN position INTEGER NOT NULL DEFAULT 0")
            if (oldVersion >= 3) {
                db.execSQL("ALTER TABLE todo_items ADD COLUMN position INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE todo_items ADD COLUMN attachment_note TEXT NOT NULL DEFAULT ''")
            }
            db.rawQuery("SELECT profile,id FROM notes WHERE kind='todo' ORDER BY updated DESC,id", null).use {
                var position = 0
                while (it.moveToNext()) db.execSQL("UPDATE notes SET position=? WHERE profile=? AND id=?", arrayOf(position++, it.getString(0), it.getString(1)))
            }
            // Items are numbered in rowid order with a single counter over every note.
            db.rawQuery("SELECT profile,note,id FROM todo_items ORDER BY rowid", null).use {
                var position = 0
                while (it.moveToNext()) db.execSQL("UPDATE todo_items SET position=? WHERE profile=? AND note=? AND id=?", arrayOf(position++, it.getString(0), it.getString(1), it.getString(2)))
            }
        }
    }
}
