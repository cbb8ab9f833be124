// Small working replacement for the colour picker library (not served): a dialog with one swatch
// per colour of an array resource; a tap on a swatch closes it and hands the colour and the tag to
// the activity.
package com.kizitonwose.colorpreference

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.GridLayout

object ColorDialog {

    interface OnColorSelectedListener {
        fun onColorSelected(newColor: Int, tag: String)
    }

    class Builder<T>(private val activity: T) where T : Activity, T : OnColorSelectedListener {
        private var colorShape = ColorShape.SQUARE
        private var colorChoices = 0
        private var selectedColor = Color.TRANSPARENT
        private var tag = ""

        fun setColorShape(colorShape: ColorShape) = apply { this.colorShape = colorShape }

        fun setColorChoices(colorChoices: Int) = apply { this.colorChoices = colorChoices }

        fun setSelectedColor(selectedColor: Int) = apply { this.selectedColor = selectedColor }

        fun setTag(tag: String) = apply { this.tag = tag }

        fun show() {
            val size = (48 * activity.resources.displayMetrics.density).toInt()
            val grid = GridLayout(activity).apply { columnCount = 4 }
            val dialog = AlertDialog.Builder(activity).setView(grid).create()
            val colors = activity.resources.obtainTypedArray(colorChoices)
            for (i in 0 until colors.length()) {
                val color = colors.getColor(i, Color.TRANSPARENT)
                val selected = color == selectedColor
                val swatch = View(activity)
                swatch.background = GradientDrawable().apply {
                    shape = when (colorShape) { ColorShape.SQUARE -> GradientDrawable.RECTANGLE }
                    setColor(color)
                    // The selected colour gets a black frame, the others a white one.
                    setStroke(size / 12, if (selected) Color.BLACK else Color.WHITE)
                }
                swatch.isSelected = selected
                swatch.setOnClickListener {
                    dialog.dismiss()
                    activity.onColorSelected(color, tag)
                }
                grid.addView(swatch, GridLayout.LayoutParams().apply { width = size; height = size })
            }
            colors.recycle()
            dialog.show()
        }
    }
}
