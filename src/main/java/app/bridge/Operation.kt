package app.bridge

/**
 * Represents a DOM operation that needs to be processed
 */
data class Operation(
    val type: DomOpType,
    val node: MirrorNode?,
    val id: String?
)
