// Test and start support, not app code: one call brings up the stand-in server (stubs/server) and the
// stand-in network that routes the app's hosts to it. Returns the server's port on 127.0.0.1.
package standin

object StandIn {
    fun ensureRunning(): Int = StandInServer.start().also { StandInNetwork.install(it) }
}
