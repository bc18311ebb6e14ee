/*
 * Translates a video editor tool button id into the matching photo editor button id. An input of 0
 * stays 0, and any id not listed gives null, so callers can tell that there is no photo
 * counterpart.
 */
package app.iso.gk.ui.edit

import app.iso.gk.R

object EditorToolMapping {
    fun photo(videoToolId: Int): Int? = when (videoToolId) {
        0 -> 0
        R.id.btnVideoPip -> R.id.btnPhotoVideoPip
        R.id.btnVideoFilters -> R.id.btnPhotoFilters
        R.id.btnFadeIn -> R.id.btnPhotoFadeIn
        R.id.btnFadeOut -> R.id.btnPhotoFadeOut
        R.id.btnFadeInOut -> R.id.btnPhotoFadeBoth
        R.id.btnCrop -> R.id.btnPhotoCrop
        R.id.btnRotate -> R.id.btnPhotoRotate
        R.id.btnFlipHorizontal -> R.id.btnPhotoFlipH
        R.id.btnFlipVertical -> R.id.btnPhotoFlipV
        R.id.btnText -> R.id.btnPhotoText
        R.id.btnGif -> R.id.btnPhotoGif
        R.id.btnPip -> R.id.btnPhotoPip
        R.id.btnBackgroundMusic -> R.id.btnPhotoMusic
        else -> null
    }
}
