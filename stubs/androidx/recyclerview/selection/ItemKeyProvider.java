// Stand-in for androidx.recyclerview:recyclerview-selection's ItemKeyProvider (served by no registry
// here). The app tracks selections with its own GallerySelection; it only implements these providers
// (selection key <-> adapter position), so this is the type alone.
package androidx.recyclerview.selection;

public abstract class ItemKeyProvider<K> {
    /** Keys are known for every item of the adapter. */
    public static final int SCOPE_MAPPED = 0;
    /** Keys are known only for items laid out now or recently. */
    public static final int SCOPE_CACHED = 1;

    protected ItemKeyProvider(int scope) {
    }

    public abstract K getKey(int position);

    public abstract int getPosition(K key);
}
