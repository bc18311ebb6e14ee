/*
 * Turns DeviceSync.includeCategory into a per-category predicate by binding the notice, local
 * selection, folder and two Ref holders. Because the remote selection and the file-type flag are
 * shared Refs, each call sees the values they hold at that moment, not at construction.
 */
package app.iso.gk.sync

import kotlin.jvm.internal.Ref

private class CategoryFilter(
    private val categoryNotice: SyncCategoryNotice,
    private val localCategories: SyncContentCategories.Selection,
    private val remoteCategories: Ref.ObjectRef<SyncContentCategories.Selection?>,
    private val folder: SyncFolders.Folder,
    private val sharedFileTypes: Ref.BooleanRef
) : (String) -> Boolean {
    override fun invoke(category: String) = DeviceSync.includeCategory(
        categoryNotice,
        localCategories,
        remoteCategories.element!!,
        folder,
        sharedFileTypes.element,
        category
    )
}
