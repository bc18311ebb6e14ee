// Stand-in for androidx.recyclerview:recyclerview-selection's ItemDetailsLookup (served by no
// registry here). The app tracks selections with its own GallerySelection; it only implements these
// lookups (the item under a touch: its adapter position and selection key), so they are the types
// alone.
package androidx.recyclerview.selection;

import android.view.MotionEvent;

public abstract class ItemDetailsLookup<K> {
    /** The item under the event, or null where there is none. */
    public abstract ItemDetails<K> getItemDetails(MotionEvent e);

    public abstract static class ItemDetails<K> {
        public abstract int getPosition();

        public abstract K getSelectionKey();
    }
}
