/*
 * Provides a single Room database named "gallery_db" for the whole app and exposes its three DAOs
 * from that one instance. Room runs the migration chain to bring an older schema up to version 6.
 * Each step adds columns or tables to match the entity classes. After any migrations, the open
 * callback calls FavoriteMutationSchema.install on every open. Because the database is a
 * singleton, every DAO injected anywhere shares the same database.
 */
package app.iso.gk.di

import android.content.Context
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import app.iso.gk.database.FavoriteCollectionDAO
import app.iso.gk.database.FavoriteDAO
import app.iso.gk.database.FavoriteMutationSchema
import app.iso.gk.database.FavoriteRecoveryDAO
import app.iso.gk.database.GalleryDatabase
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
object AppModule {

    /**
     * Adds a nullable column, so existing favorites rows get NULL for folderPath and no default is
     * needed.
     */
    private val MIGRATION_1_2 = object : Migration(1, 2) {
        override fun migrate(db: SupportSQLiteDatabase) {
            db.execSQL("ALTER TABLE favorites_table ADD COLUMN folderPath TEXT")
        }
    }

    private val MIGRATION_2_3 = object : Migration(2, 3) {
        override fun migrate(db: SupportSQLiteDatabase) {
            // SQLite refuses to add a NOT NULL column without a default, so DEFAULT 0 fills every
            // existing row.
            db.execSQL("ALTER TABLE favorites_table ADD COLUMN dateModified INTEGER NOT NULL DEFAULT 0")
        }
    }

    val MIGRATION_3_4 = object : Migration(3, 4) {
        override fun migrate(db: SupportSQLiteDatabase) {
            db.execSQL("ALTER TABLE favorites_table ADD COLUMN favoriteCollectionId TEXT")
            // The column list must match the FavoriteCollection entity exactly, or Room's schema
            // validation fails when it opens the migrated database.
            db.execSQL(
                "CREATE TABLE IF NOT EXISTS favorite_collections" +
                    " (id TEXT NOT NULL PRIMARY KEY, name TEXT NOT NULL," +
                    " normalizedName TEXT NOT NULL, createdAt INTEGER NOT NULL," +
                    " collapsed INTEGER NOT NULL)"
            )
            // The unique index on normalizedName rejects any second collection whose normalized
            // name is already taken.
            db.execSQL(
                "CREATE UNIQUE INDEX IF NOT EXISTS" +
                    " index_favorite_collections_normalizedName" +
                    " ON favorite_collections (normalizedName)"
            )
        }
    }

    val MIGRATION_4_5 = object : Migration(4, 5) {
        override fun migrate(db: SupportSQLiteDatabase) {
            // DEFAULT 0 matches @ColumnInfo(defaultValue = "0") on sortOrder, so the migrated
            // table and the entity agree.
            db.execSQL(
                "ALTER TABLE favorite_collections" +
                    " ADD COLUMN sortOrder INTEGER NOT NULL DEFAULT 0"
            )
        }
    }

    val MIGRATION_5_6 = object : Migration(5, 6) {
        override fun migrate(db: SupportSQLiteDatabase) {
            // The same installer also runs from onOpen with a false second argument; here it is
            // called with one argument.
            FavoriteMutationSchema.install(db)
        }
    }

    @Provides
    @Singleton
    fun provideGalleryDatabase(
        @ApplicationContext context: Context
    ): GalleryDatabase {

        // Room applies the steps in sequence from the stored version. For example, a database at
        // version 3 runs 3_4, then 4_5, then 5_6. A gap in the chain makes opening fail because no
        // destructive fallback is set.
        return Room.databaseBuilder(
            context,
            GalleryDatabase::class.java,
            "gallery_db"
        ).addMigrations(
            MIGRATION_1_2,
            MIGRATION_2_3,
            MIGRATION_3_4,
            MIGRATION_4_5,
            MIGRATION_5_6
        ).addCallback(object : RoomDatabase.Callback() {
            // onOpen fires on every open, including right after a migration, so installation can
            // run twice in one session.
            override fun onOpen(db: SupportSQLiteDatabase) {
                FavoriteMutationSchema.install(db, false)
            }
        }).build()
    }

    @Provides
    @Singleton
    fun provideFavoriteDAO(
        db: GalleryDatabase
    ): FavoriteDAO {
        return db.favoriteDAO
    }

    @Provides
    @Singleton
    fun provideFavoriteRecoveryDAO(
        db: GalleryDatabase
    ): FavoriteRecoveryDAO {
        return db.favoriteRecoveryDAO
    }

    @Provides
    @Singleton
    fun provideFavoriteCollectionDAO(
        db: GalleryDatabase
    ): FavoriteCollectionDAO {
        return db.favoriteCollectionDAO
    }
}
