/*
 * Keeps gallery profiles as a JSON array in ProfilePersistence, where each profile limits which
 * album folders are visible and carries its own theme mode, seed colour and avatar. list parses
 * that array and always returns the permanent "all-media" profile, adding it at the front if it is
 * missing. active and scope turn the stored active id into a set of folder roots, or null for no
 * limit, and media, recycled and allowsRecycleGroup filter with it. Each mutation reads list,
 * changes a copy and rewrites the whole array through write along with the active id.
 */
package app.iso.gk.utils

import android.content.Context
import app.iso.gk.model.MediaItemObj
import app.iso.gk.release.ReleaseCapabilities
import java.io.File
import java.util.Collections
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object GalleryProfiles {
    /**
     * Folder roots in albums are stored without trailing slashes; an all-media profile with no
     * albums means no limit.
     */
    data class Profile(
        val id: String,
        val name: String,
        val albums: Set<String>,
        /** Theme mode; -1 when none is stored. */
        val mode: Int,
        /** Seed colour, or null. */
        val color: Int?,
        /** Avatar choice id. */
        val avatar: String = "person"
    )

    /**
     * Id of the profile that delete refuses to remove and that list re-creates whenever storage
     * lacks it.
     */
    const val ALL = "all-media"
    const val PREFS = "gallery_profiles"

    private fun prefs(c: Context) = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Normalises roots so "/sdcard/DCIM/" and "/sdcard/DCIM" compare equal.
     */
    private fun path(value: String) = value.trimEnd('/')

    @Synchronized
    fun list(c: Context): List<Profile> {
        // Any parse failure, such as broken JSON or a missing id or name, discards every stored
        // profile, leaving only the fallback built below.
        val saved = runCatching {
            val array = JSONArray(ProfilePersistence.profileString(c, "profiles", "[]"))
            List(array.length()) { index ->
                val item = array.getJSONObject(index)
                // A profile stored without an albums array gets an empty set.
                val roots = item.optJSONArray("albums") ?: JSONArray()
                val id = item.getString("id")
                Profile(
                    id = id,
                    name = item.getString("name"),
                    albums = List(roots.length()) { path(roots.getString(it)) }.toSet(),
                    mode = item.optInt("mode", -1),
                    color = if (item.isNull("color")) null else item.getInt("color"),
                    // A main profile stored without mainAvatarSet shows the app
                    // avatar; every write records mainAvatarSet.
                    avatar = if (item.getString("id") == ALL && !item.has("mainAvatarSet")) {
                        "app"
                    } else {
                        item.optString("avatar", "person")
                    }
                )
            }
        }.getOrDefault(emptyList()).distinctBy { it.id }
        // Keep the unrestricted profile present even when profile storage is damaged.
        val all = saved.firstOrNull { it.id == ALL }
            ?: Profile(ALL, "All media", emptySet(), SettingsSharedPrefs.getTheme(c), AppAppearance.seed(c), "app")
        return if (saved.any { it.id == ALL }) saved else listOf(all) + saved
    }

    @Synchronized
    fun active(c: Context): Profile {
        val profiles = list(c)
        val id = ProfilePersistence.profileString(c, "active", ALL)
        // A permanent all-media profile makes every active id recoverable.
        return profiles.firstOrNull { it.id == id } ?: profiles.first { it.id == ALL }
    }

    fun scope(c: Context): Set<String>? {
        val profile = active(c)
        // Only an unrestricted all-media profile yields null; an all-media profile with albums, or
        // any custom profile, yields its roots.
        return if (profile.id == ALL && profile.albums.isEmpty()) null else profile.albums
    }

    /** A null scope allows every folder. */
    fun allows(roots: Set<String>?, folder: String?): Boolean =
        roots == null || AlbumSearchScope.contains(folder, roots)

    /** Filters items to the folders of the active profile. */
    fun media(c: Context, items: List<MediaItemObj>): List<MediaItemObj> {
        val roots = scope(c) ?: return items
        return items.filter { allows(roots, it.folderPath) }
    }

    /** Recycled items are scoped by the parent folder of their recorded original path. */
    fun recycled(c: Context, items: List<MediaItemObj>): List<MediaItemObj> {
        val roots = scope(c) ?: return items
        // Origins are looked up by content URI first, then by folder plus file name, and the
        // original file's parent folder is tested against the scope.
        val origins = c.getSharedPreferences("recycle_origins", Context.MODE_PRIVATE).all
        return items.filter { item ->
            val path = File(item.folderPath ?: "", item.nameRaw ?: "").path
            val origin = (origins[item.uri.toString()] ?: origins[path]) as? String
            allows(roots, origin?.let(::File)?.parent)
        }
    }

    fun allowsRecycleGroup(c: Context, id: String): Boolean {
        val roots = scope(c) ?: return true
        val store = c.getSharedPreferences("recycled_albums", Context.MODE_PRIVATE)
        val path = store.getString(id, null)
            ?.let { runCatching { JSONObject(it).optString("path") }.getOrNull() }
        return allows(roots, path)
    }

    /**
     * The active default is evaluated by calling active before the rewrite, so the current
     * selection is kept unless one is passed.
     */
    @Synchronized
    private fun write(
        c: Context,
        profiles: List<Profile>,
        active: String = active(c).id,
        appearance: Pair<Int, Int?>? = null
    ) {
        val array = JSONArray()
        profiles.forEach { profile ->
            array.put(
                JSONObject()
                    .put("id", profile.id)
                    .put("name", profile.name)
                    .put("albums", JSONArray(profile.albums.sorted()))
                    .put("mode", profile.mode)
                    .put("color", profile.color ?: JSONObject.NULL)
                    .put("avatar", profile.avatar)
                    .put("mainAvatarSet", true)
            )
        }
        ProfilePersistence.write(c, array.toString(), active, appearance)
    }

    fun canCreate(c: Context): Boolean {
        val customCount = list(c).count { it.id != ALL }
        // Asks about the count after one more custom profile; with one custom profile this checks
        // permitsProfiles(2).
        return ReleaseCapabilities.permitsProfiles(customCount + 1)
    }

    /** A profile name without control characters or slashes, with single spaces, at most 48 characters. */
    fun sanitizeName(name: String): String = name.replace(Regex("""\p{Cntrl}"""), "").replace(Regex("""[\\/]"""), "")
        .replace(Regex("""\s+"""), " ").trim().take(48)

    /** Throws when a profile with this id, name and albums may not be saved. */
    fun validate(c: Context, id: String?, name: String, albums: Set<String>) {
        require(name.trim().isNotEmpty()) { "Enter a profile name" }
        // Only the main profile may have no albums.
        require(id == ALL || albums.isNotEmpty()) { "Select at least one album" }
        // Names must be unique ignoring case, excluding the profile being edited; a null id (new
        // profile) is compared against all.
        require(list(c).none { it.id != id && it.name.equals(name.trim(), ignoreCase = true) }) {
            "A profile already has that name"
        }
        // The main profile can be customised only once a custom profile exists.
        require(id != ALL || list(c).any { it.id != ALL }) { "Create a profile before customizing the main profile" }
        require(id == null || list(c).any { it.id == id }) {
            "This profile was removed. Close and create a new profile."
        }
        if (id == null && !canCreate(c)) throw ProfileLimitReached()
    }

    @Synchronized
    fun save(
        c: Context,
        id: String?,
        name: String,
        albums: Set<String>,
        appearance: Pair<Int, Int?>? = null,
        avatar: String? = null
    ): Profile {
        validate(c, id, name, albums)
        // Editing an existing profile needs ProfileSecurity authorisation; new profiles skip it.
        if (id != null && !ProfileSecurity.authorized(c, id)) throw ProfileAuthenticationRequired(id)
        val cleanName = name.trim()
        require(cleanName.isNotEmpty()) { "Enter a profile name" }
        require(id == ALL || albums.isNotEmpty()) { "Select at least one album" }
        val current = list(c)
        require(current.none { it.id != id && it.name.equals(cleanName, ignoreCase = true) }) {
            "A profile already has that name"
        }
        val existing = current.firstOrNull { it.id == id }
        val saved = Profile(
            id = existing?.id ?: UUID.randomUUID().toString(),
            name = cleanName,
            albums = albums.map(::path).toSet(),
            mode = appearance?.first ?: existing?.mode ?: SettingsSharedPrefs.getTheme(c),
            color = if (appearance != null) appearance.second else if (existing != null) existing.color else AppAppearance.seed(c),
            avatar = avatar ?: existing?.avatar ?: "person"
        )
        // Tell navigation customization about a newly created profile.
        if (existing == null) {
            // Called before the write, while the previous active id is still stored.
            NavigationCustomization.profileCreated(c, active(c).id, saved.id)
        }
        // New profiles are appended; edited ones stay in their position.
        val next = if (existing == null) current + saved
        else current.map { if (it.id == saved.id) saved else it }
        write(c, next)
        return saved
    }

    /** Persists the current profile's appearance immediately. */
    @Synchronized
    fun saveAppearance(c: Context, mode: Int, color: Int?) {
        ProfilePersistence.recover(c)
        val current = active(c)
        val next = list(c).map {
            if (it.id == current.id) it.copy(mode = mode, color = color) else it
        }
        // Also passes the mode and colour as the appearance to persist for the still-active
        // profile.
        write(c, next, current.id, mode to color)
    }

    @Synchronized
    fun appearance(c: Context, id: String, mode: Int, color: Int?) {
        require(list(c).any { it.id == id })
        write(c, list(c).map { if (it.id == id) it.copy(mode = mode, color = color) else it })
    }

    @Synchronized
    fun avatar(c: Context, id: String, avatar: String) {
        // Only known avatar ids are accepted; an unknown profile id leaves the list unchanged.
        require(ProfileAvatars.choices.any { it.id == avatar })
        write(c, list(c).map { if (it.id == id) it.copy(avatar = avatar) else it })
    }

    @Synchronized
    fun activate(c: Context, id: String) {
        // Locks this object and then SettingsRestoreGate, in that order.
        synchronized(SettingsRestoreGate) {
            BackupReadOnly.requireWritable()
            ProfilePersistence.recover(c)
            if (!ProfileSecurity.authorized(c, id)) throw ProfileAuthenticationRequired(id)
            // Throws NoSuchElementException for an unknown id, after the authorisation check.
            val target = list(c).first { it.id == id }
            // Capture the outgoing profile before changing the active id.
            val outgoing = active(c)
            val snapshotted = list(c).map {
                if (it.id == outgoing.id) {
                    // Stores the live global theme and seed in the outgoing profile, so returning
                    // to it restores what was shown.
                    it.copy(mode = SettingsSharedPrefs.getTheme(c), color = AppAppearance.seed(c))
                } else it
            }
            // Read the destination from this same snapshot.
            val applied = if (id == outgoing.id) snapshotted.first { it.id == id } else target
            // The colour is normalised before storing; a null colour stays null.
            val color = applied.color?.let(AppAppearance::normalize)
            val next = snapshotted.map { if (it.id == id) it.copy(color = color) else it }
            write(c, next, id, applied.mode to color)
        }
    }

    /** Circularly select the next profile after the active one. */
    fun next(c: Context): Profile {
        val profiles = list(c)
        val index = profiles.indexOfFirst { it.id == active(c).id }
        // Wraps round: with three profiles and the last one active, (2 + 1) % 3 selects index 0.
        return profiles[(index + 1) % profiles.size]
    }

    @Synchronized
    fun move(c: Context, id: String, delta: Int) {
        val profiles = list(c).toMutableList()
        val index = profiles.indexOfFirst { it.id == id }
        val target = index + delta
        // An unknown id or a target outside the list is ignored; delta -1 moves a profile up one
        // place.
        if (index < 0 || target !in profiles.indices) return
        // Exchanges the two entries, so delta 2 swaps them rather than shifting the ones in
        // between.
        java.util.Collections.swap(profiles, index, target)
        write(c, profiles)
    }

    @Synchronized
    fun delete(c: Context, id: String) {
        require(id != ALL)
        // Switch away before removing the active profile.
        if (active(c).id == id) activate(c, ALL)
        // Re-reads the list after activate may have rewritten it.
        write(c, list(c).filterNot { it.id == id })
        // Security and navigation data for the profile are cleared after it leaves the list.
        ProfileSecurity.forget(c, id)
        NavigationCustomization.forget(c, id)
    }

    /**
     * Thrown by validate when canCreate refuses a new profile.
     */
    class ProfileLimitReached : IllegalStateException(
        "Free includes one custom profile. Upgrade to Pro for unlimited profiles."
    )
    /**
     * Carries the profile id so a caller can ask to unlock that profile.
     */
    class ProfileAuthenticationRequired(val profileId: String) :
        IllegalStateException("Unlock the profile before editing it")

}
