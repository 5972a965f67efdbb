/*
 * Runnable that prints one message line to the client's writer, if set.
 */
package app.eltalio

class MessageSender(
    private val client: SocketClient,
    private val message: String
) : Runnable {
    override fun run() {
        client.writer?.println(message)
    }
}
