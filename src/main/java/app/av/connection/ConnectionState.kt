/*
 * Lists the four lifecycle phases a connection can be in.
 */
package app.av.connection

enum class ConnectionState {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    RECONNECTING
}
