package app.bridge

import android.graphics.Matrix
import android.graphics.RectF

/**
 * Style parameters of a mirrored view
 */
data class BaseStyleParams (
    val bounds: RectF,
    val anchor: Pair<Float, Float>,
    val position: Pair<Float, Float>,
    val zPosition: Float,
    val siblingIndex: Int?,
    val backgroundColor: Int?,
    val cornerRadius: Float,
    val borderWidth: Float,
    val borderColor: Int? = null,
    val opacity: Float,
    val masksToBounds: Boolean,
    val shadowOpacity: Float,
    val shadowOffsetX: Float,
    val shadowOffsetY: Float,
    val shadowRadius: Float,
    val transform: Matrix?,
    val overflowHidden: Boolean,
    val scrollOffset: Pair<Float, Float>? = null
)
