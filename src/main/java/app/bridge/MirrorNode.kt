package app.bridge

/**
 * Represents a node of the mirrored DOM
 */
data class MirrorNode(
    val id: String,
    val type: String,
    val classes: List<String>,
    val style: String,
    val text: String?,
    val src: String?,
    val parentId: String?,
    val domId: String?,
)
