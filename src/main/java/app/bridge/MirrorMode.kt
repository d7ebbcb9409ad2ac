package app.bridge

/**
 * What the view mirror sends: view outlines, or screenshots (FULL is sent as SCREENSHOT).
 */
enum class MirrorMode {
    SCREENSHOT,
    OUTLINE,
    FULL
}
