/*
 * Decodes an image from a content URI on the IO dispatcher and sets it as the home, lock or both
 * wallpapers, reporting start, completion or error to observers through a WallpaperState LiveData.
 */
package app.iso.gk.viewmodel

import android.app.Application
import android.app.WallpaperManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.iso.gk.ui.bottomsheet.SetWallpaperImageBottomSheet.TypeScreen
import app.iso.gk.utils.WallpaperState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ImageWallpaperViewModel(application: Application) : AndroidViewModel(application) {

    private val wallpaperStateMutableLiveData = MutableLiveData<WallpaperState>()
    val wallpaperState: LiveData<WallpaperState> = wallpaperStateMutableLiveData

    fun setWallpaper(uri: Uri, typeScreen: TypeScreen) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // postValue is needed because this runs off the main thread; ON_START is posted
                // before any I/O so observers can show progress.
                wallpaperStateMutableLiveData.postValue(WallpaperState.ON_START)
                val inputStream = getApplication<Application>().contentResolver.openInputStream(uri)
                // When the resolver returns null no further state is posted, so observers stay at
                // ON_START.
                inputStream?.let {
                    val bitmap = BitmapFactory.decodeStream(it)
                    it.close()
                    // An undecodable image yields null; the resulting IllegalStateException is
                    // caught below and reported as ON_ERROR.
                    checkNotNull(bitmap)
                    val result = setBitmap(bitmap, getFlag(typeScreen))
                    // WallpaperManager.setBitmap returns the new wallpaper ID, or 0 on failure, so
                    // 0 maps to ON_ERROR.
                    val state =
                        if (result == 0) WallpaperState.ON_ERROR else WallpaperState.ON_COMPLETE
                    wallpaperStateMutableLiveData.postValue(state)
                }
            } catch (_: Exception) {
                wallpaperStateMutableLiveData.postValue(WallpaperState.ON_ERROR)
            }
        }
    }

    private fun setBitmap(bitmap: Bitmap, flag: Int): Int {
        return WallpaperManager.getInstance(getApplication<Application>())
            .setBitmap(bitmap, null, true, flag)
    }

    private fun getFlag(typeScreen: TypeScreen): Int {
        return when (typeScreen) {
            TypeScreen.HOME -> WallpaperManager.FLAG_SYSTEM
            TypeScreen.LOCK -> WallpaperManager.FLAG_LOCK
            // Combining both flags updates the home and lock screens in a single call.
            TypeScreen.HOME_LOCK -> (WallpaperManager.FLAG_LOCK or WallpaperManager.FLAG_SYSTEM)
        }
    }
}
