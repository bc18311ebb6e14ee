/*
 * Implements the Room database for favorites, favorite collections and favorite mutations. When
 * Room opens the database it asks for an open delegate, which creates the three tables on a fresh
 * file, validates them on open and after migration, and starts the invalidation tracker. The DAO
 * implementations are built lazily on first property access and all share this database instance.
 * The same three table names are passed to table creation, validation, the invalidation tracker
 * and clearAllTables, so a new table has to be added in each of these places.
 */
package app.iso.gk.database

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST")
public class GalleryDatabase_Impl : GalleryDatabase() {
  /**
   * Kotlin's default lazy is synchronized, so concurrent first reads of the DAO property still
   * yield one DAO instance per database object.
   */
  private val _favoriteRecoveryDao: Lazy<FavoriteRecoveryDAO> = lazy {
    FavoriteRecoveryDAO_Impl(this)
  }

  private val _favoriteCollectionDao: Lazy<FavoriteCollectionDAO> = lazy {
    FavoriteCollectionDAO_Impl(this)
  }

  private val _favoriteDao: Lazy<FavoriteDAO> = lazy {
    FavoriteDAO_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The 6 is the schema version that Room compares with the stored version to decide whether
    // migrations run. The first hash must equal the one written into room_master_table below, and
    // Room checks that identity on open.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(6,
        "2041b40462242bb5d78c0ea56c2b5d8f", "c35538709ff6d29974fba63544ef1275") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // Nothing links favoriteCollectionId to favorite_collections at the SQL level: it is
        // nullable and no foreign key is declared. A favorite can therefore have no collection,
        // and SQLite will not remove or reject items when a collection row is deleted.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `favorites_table` (`id` INTEGER NOT NULL, `uri` TEXT, `nameRaw` TEXT, `folderName` TEXT, `folderPath` TEXT, `size` INTEGER NOT NULL, `mediaType` INTEGER NOT NULL, `mimeType` TEXT, `duration` INTEGER NOT NULL, `dateAdded` INTEGER NOT NULL, `dateModified` INTEGER NOT NULL, `timestampFavorite` INTEGER NOT NULL, `name` TEXT NOT NULL, `favoriteCollectionId` TEXT, PRIMARY KEY(`id`))")
        // Inserts that omit sortOrder get 0. This default must stay textually in step with the "0"
        // default expected during validation, or opening fails.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `favorite_collections` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `normalizedName` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `collapsed` INTEGER NOT NULL, `sortOrder` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`id`))")
        // The unique index makes a second collection with the same normalizedName fail at insert,
        // even if the display names differ.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_favorite_collections_normalizedName` ON `favorite_collections` (`normalizedName`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `favorite_mutations` (`id` INTEGER NOT NULL, `revision` TEXT NOT NULL, `owner` TEXT NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE overwrites any earlier row with this key, so the table holds one
        // identity hash after creation.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '2041b40462242bb5d78c0ea56c2b5d8f')")
      }

      // room_master_table is left in place here and only the entity tables are dropped, so
      // createAllTables can recreate them and rewrite the hash.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `favorites_table`")
        connection.execSQL("DROP TABLE IF EXISTS `favorite_collections`")
        connection.execSQL("DROP TABLE IF EXISTS `favorite_mutations`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // The tracker has to be initialized on the live connection before queries observing these
        // tables can be notified of writes.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        // This clears full-text-search sync triggers so that they cannot fire while migration
        // statements rewrite tables.
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // For each table in turn, this builds the expected TableInfo from the column, index and
      // foreign-key sets and reads the actual layout with read(). It returns the first mismatch
      // with an Expected/Found message. Column arguments are name, type, notNull, primary-key
      // position, default and origin, so only id has position 1.
      public override fun onValidateSchema(connection: SQLiteConnection):
          RoomOpenDelegate.ValidationResult {
        val _columnsFavoritesTable: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsFavoritesTable.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFavoritesTable.put("uri", TableInfo.Column("uri", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFavoritesTable.put("nameRaw", TableInfo.Column("nameRaw", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFavoritesTable.put("folderName", TableInfo.Column("folderName", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFavoritesTable.put("folderPath", TableInfo.Column("folderPath", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFavoritesTable.put("size", TableInfo.Column("size", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFavoritesTable.put("mediaType", TableInfo.Column("mediaType", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFavoritesTable.put("mimeType", TableInfo.Column("mimeType", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFavoritesTable.put("duration", TableInfo.Column("duration", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFavoritesTable.put("dateAdded", TableInfo.Column("dateAdded", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFavoritesTable.put("dateModified", TableInfo.Column("dateModified", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFavoritesTable.put("timestampFavorite", TableInfo.Column("timestampFavorite",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFavoritesTable.put("name", TableInfo.Column("name", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFavoritesTable.put("favoriteCollectionId", TableInfo.Column("favoriteCollectionId",
            "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysFavoritesTable: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesFavoritesTable: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoFavoritesTable: TableInfo = TableInfo("favorites_table", _columnsFavoritesTable,
            _foreignKeysFavoritesTable, _indicesFavoritesTable)
        val _existingFavoritesTable: TableInfo = read(connection, "favorites_table")
        // Equality covers columns, foreign keys and indices. For example, if uri were NOT NULL on
        // disk, notNull would be true against the expected false and opening would fail here.
        if (!_infoFavoritesTable.equals(_existingFavoritesTable)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |favorites_table(app.iso.gk.model.MediaItemObj).
              | Expected:
              |""".trimMargin() + _infoFavoritesTable + """
              |
              | Found:
              |""".trimMargin() + _existingFavoritesTable)
        }
        val _columnsFavoriteCollections: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsFavoriteCollections.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFavoriteCollections.put("name", TableInfo.Column("name", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFavoriteCollections.put("normalizedName",
            TableInfo.Column("normalizedName", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFavoriteCollections.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFavoriteCollections.put("collapsed", TableInfo.Column("collapsed", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        // The default is compared as SQL text, so "0" matches DEFAULT 0 in the CREATE statement
        // above.
        _columnsFavoriteCollections.put("sortOrder", TableInfo.Column("sortOrder", "INTEGER", true,
            0, "0", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysFavoriteCollections: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesFavoriteCollections: MutableSet<TableInfo.Index> = mutableSetOf()
        // The expected index is unique, on normalizedName ascending, and matches the CREATE UNIQUE
        // INDEX statement exactly by name.
        _indicesFavoriteCollections.add(TableInfo.Index("index_favorite_collections_normalizedName",
            true, listOf("normalizedName"), listOf("ASC")))
        val _infoFavoriteCollections: TableInfo = TableInfo("favorite_collections",
            _columnsFavoriteCollections, _foreignKeysFavoriteCollections,
            _indicesFavoriteCollections)
        val _existingFavoriteCollections: TableInfo = read(connection, "favorite_collections")
        if (!_infoFavoriteCollections.equals(_existingFavoriteCollections)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |favorite_collections(app.iso.gk.model.FavoriteCollection).
              | Expected:
              |""".trimMargin() + _infoFavoriteCollections + """
              |
              | Found:
              |""".trimMargin() + _existingFavoriteCollections)
        }
        val _columnsFavoriteMutations: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsFavoriteMutations.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFavoriteMutations.put("revision", TableInfo.Column("revision", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFavoriteMutations.put("owner", TableInfo.Column("owner", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysFavoriteMutations: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesFavoriteMutations: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoFavoriteMutations: TableInfo = TableInfo("favorite_mutations",
            _columnsFavoriteMutations, _foreignKeysFavoriteMutations, _indicesFavoriteMutations)
        val _existingFavoriteMutations: TableInfo = read(connection, "favorite_mutations")
        if (!_infoFavoriteMutations.equals(_existingFavoriteMutations)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |favorite_mutations(app.iso.gk.database.FavoriteMutation).
              | Expected:
              |""".trimMargin() + _infoFavoriteMutations + """
              |
              | Found:
              |""".trimMargin() + _existingFavoriteMutations)
        }
        // This is reached only when all three tables matched, in the order favorites, collections,
        // mutations.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    // Both maps stay empty because no full-text shadow tables or views are declared here.
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    // A write to any listed table notifies observers of queries that read that table.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "favorites_table",
        "favorite_collections", "favorite_mutations")
  }

  public override fun clearAllTables() {
    // Passing false matches that no table declares foreign keys, so rows can be cleared without
    // deferring constraint checks.
    super.performClear(false, "favorites_table", "favorite_collections", "favorite_mutations")
  }

  /**
   * Each DAO interface is mapped to the converter classes its implementation reports, so Room can
   * check that those converters are registered with the database.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(FavoriteRecoveryDAO::class, FavoriteRecoveryDAO_Impl.getRequiredConverters())
    _typeConvertersMap.put(FavoriteCollectionDAO::class,
        FavoriteCollectionDAO_Impl.getRequiredConverters())
    _typeConvertersMap.put(FavoriteDAO::class, FavoriteDAO_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * This returns an empty set, so this class declares no auto-migration specs.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override
      /**
       * This returns an empty list, so no automatic migrations are offered to reach version 6 from
       * this class.
       */
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * The first read builds the DAO through the lazy delegate, and later reads return the same
   * instance.
   */
  public override val favoriteRecoveryDAO: FavoriteRecoveryDAO get() = _favoriteRecoveryDao.value

  public override val favoriteCollectionDAO: FavoriteCollectionDAO get() = _favoriteCollectionDao.value

  public override val favoriteDAO: FavoriteDAO get() = _favoriteDao.value
}
