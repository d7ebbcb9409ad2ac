package app.bridge

/**
 * Mirrored DOM operations, in the order of their op codes 0 to 3.
 */
enum class DomOpType {
    RESET,
    ADD,
    UPDATE,
    DELETE
}
