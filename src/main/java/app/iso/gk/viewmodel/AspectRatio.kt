/*
 * Pairs each aspect ratio choice with a video filter expression string.
 */
package app.iso.gk.viewmodel

enum class AspectRatio(val filter: String) {
    RATIO_16_9("scale=iw:ih,setsar=1"),
    RATIO_9_16(
        "scale='if(gt(a,0.5625),720,-1)':'if(gt(a,0.5625),-1,1280)',pad=720:1280:(ow-iw)/2:(oh-ih)/2,setsar=1"
    ),
}
