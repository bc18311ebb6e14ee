/*
 * Builds and styles shortcut tiles. create puts an ImageView and then a TextView in a vertical
 * LinearLayout, sets the click action and the accessibility label, and then calls style with a
 * two-line limit. style can also restyle a tile on its own. It replaces the background with an
 * outlined, rounded GradientDrawable in the theme's surface and outline colors, sets the label's
 * line limit, and adds the theme's ripple as the foreground.
 */
package app.iso.gk.ui.offcanvas

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources

import app.iso.gk.R

import com.google.android.material.color.MaterialColors

// One card: icon over label with padding, outlined rounded background and ripple.
internal object LabeledShortcutTile{

  fun style(tile:LinearLayout,maxLines:Int=1){

    // Converts dp to pixels and truncates toward zero: at density 2.75, dp(12) gives 33 px and
    // dp(1) gives 2 px.
    val dp:(Int)->Int={(it*tile.resources.displayMetrics.density).toInt()}

    tile.minimumHeight=dp(88)
    tile.background=GradientDrawable().apply{
      cornerRadius=dp(12).toFloat()
      setColor(MaterialColors.getColor(tile,R.attr.colorSurface))
      setStroke(dp(1),MaterialColors.getColor(tile,R.attr.colorOutline))
    }

    // A tile whose tag is a SharedIconActionContent.State gets its line limit through that state.
    // Any other tile must have a TextView at child index 1, as create builds it, or the cast
    // fails.
    if(tile.tag is SharedIconActionContent.State)(tile.tag as SharedIconActionContent.State).maxLines.intValue = maxLines else{
      (tile.getChildAt(1) as TextView).apply{
        this.maxLines=maxLines
        ellipsize=TextUtils.TruncateAt.END
      }
    }

    val ripple=TypedValue()
    // With resolveRefs true, resourceId holds the drawable id. Setting it as the foreground keeps
    // the outlined background and draws the ripple over it.
    tile.context.theme.resolveAttribute(android.R.attr.selectableItemBackground,ripple,true)
    tile.foreground=AppCompatResources.getDrawable(tile.context,ripple.resourceId)
  }

  fun create(c:Context,label:String,icon:Drawable?,action:()->Unit):LinearLayout{

    val dp:(Int)->Int={(it*c.resources.displayMetrics.density).toInt()}

    return LinearLayout(c).apply{
      orientation=LinearLayout.VERTICAL
      gravity=Gravity.CENTER
      isFocusable=true
      // The tile as a whole carries the label for accessibility and both children are hidden from
      // it, so a screen reader announces the tile once.
      contentDescription=label
      setPadding(dp(6),dp(8),dp(6),dp(8))
      setOnClickListener{action()}
      addView(ImageView(c).apply{
        setImageDrawable(icon)
        imageTintList=ColorStateList.valueOf(MaterialColors.getColor(this,R.attr.colorPrimary))
        importantForAccessibility=View.IMPORTANT_FOR_ACCESSIBILITY_NO
      },LinearLayout.LayoutParams(dp(32),dp(32)))
      addView(TextView(c).apply{
        text=label
        textSize=12f
        gravity=Gravity.CENTER
        setPadding(0,dp(8),0,0)
        importantForAccessibility=View.IMPORTANT_FOR_ACCESSIBILITY_NO
      },LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT))
      // Runs last because style reads child 1, which must already be added.
      style(this,2)
    }
  }
}
