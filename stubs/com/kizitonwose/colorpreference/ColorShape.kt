// Small working replacement for the colour picker library (not served): the shape of the swatches.
package com.kizitonwose.colorpreference

enum class ColorShape { SQUARE }
