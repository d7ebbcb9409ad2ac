package app.bridge

import app.renlera.sdk.Renlera

/**
 * This class is a reference to [Renlera.onRecover].
 */
class RecoverReference(
    private val renlera: Renlera
) : () -> Unit {
    /**
     * Forwards to the held instance so this can be passed wherever a no-argument function is
     * expected.
     */
    override fun invoke() {
        renlera.onRecover()
    }
}
