package com.privator.android_audiosession.monitor.bluetooth

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import com.privator.android_common.logging.PriorityLogger
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.UUID

/**
 * Connector used to manage the input and output streams of the sockets for the bluetooth connection operations.
 */
class BluetoothSocketConnector(
    private val device: BluetoothDevice,
    private val secure: Boolean,
    private val adapter: BluetoothAdapter,
    private val uuid: UUID,
    private val logger: PriorityLogger? = null
) {

    /**
     * A socket wrapper
     */
    interface BluetoothSocketWrapper {
        /**
         * Get the underlying socket used by the wrapper
         */
        val underlyingSocket: BluetoothSocket

        /**
         * Connect to the device
         */
        @Throws(IOException::class)
        fun connect()

        /**
         * Close the socket
         */
        fun close()

        /**
         * Get the wrapped socket output stream
         */
        @get:Throws(IOException::class)
        val outputStream: OutputStream

        /**
         * Get the wrapped socket input stream
         */
        @get:Throws(IOException::class)
        val inputStream: InputStream

        /**
         * Check if the socket is connected
         */
        val isConnected: Boolean

        /**
         * Remote device address
         */
        val remoteDeviceAddress: String?

        /**
         * Remote device name
         */
        val remoteDeviceName: String?
    }

    /**
     * Native bluetooth socket
     *
     * @param underlyingSocket base android socket
     */
    open class NativeBluetoothSocket(override val underlyingSocket: BluetoothSocket) : BluetoothSocketWrapper {
        /**
         * Any IOException from the connect attempt reaches the caller of this wrapper; here it is
         * caught by the outer connect() and triggers the fallback.
         */
        @Throws(IOException::class)
        override fun connect() = underlyingSocket.connect()

        override fun close() = underlyingSocket.close()

        @get:Throws(IOException::class)
        override val inputStream: InputStream
            get() = underlyingSocket.inputStream

        @get:Throws(IOException::class)
        override val outputStream: OutputStream
            get() = underlyingSocket.outputStream

        override val isConnected: Boolean
            get() = underlyingSocket.isConnected

        override val remoteDeviceAddress: String?
            get() = underlyingSocket.remoteDevice.address

        override val remoteDeviceName: String?
            get() = underlyingSocket.remoteDevice.name
    }

    /**
     * Fallback socket created if there is a problem with the original one
     *
     * @param tmp    base socket to wrap
     * @param secure secure socket
     */
    class FallbackBluetoothSocket @Throws(FallbackException::class) constructor(tmp: BluetoothSocket, secure: Boolean) :
        NativeBluetoothSocket(tmp) {

        /**
         * This is set in init, or the constructor throws, so the !! calls below never see null
         * once an instance exists.
         */
        private var fallbackSocket: BluetoothSocket? = null

        init {
            // Any reflection failure (missing method, access, invocation or cast) is rethrown as
            // FallbackException, so the caller handles a single type.
            try {
                // creates the rfcomm socket on channel 1 through the hidden BluetoothDevice api
                val clazz: Class<*> = tmp.remoteDevice.javaClass
                val paramTypes = arrayOf<Class<*>>(Integer.TYPE)
                // The single Integer.TYPE parameter selects the overload that takes an int
                // channel. The secure flag picks the secure or insecure variant, as on the native
                // path.
                val m = clazz.getMethod(if(secure) "createRfcommSocket" else "createInsecureRfcommSocket", *paramTypes)
                // The boxed 1 is unboxed by invoke to match the int parameter.
                fallbackSocket = m.invoke(tmp.remoteDevice, 1) as BluetoothSocket
            } catch (e: Exception) {
                throw FallbackException(e)
            }
        }

        @Throws(IOException::class)
        override fun connect() = fallbackSocket!!.connect()

        override fun close() = fallbackSocket!!.close()

        @get:Throws(IOException::class)
        override val inputStream: InputStream
            get() = fallbackSocket!!.inputStream

        @get:Throws(IOException::class)
        override val outputStream: OutputStream
            get() = fallbackSocket!!.outputStream

        override val isConnected: Boolean
            get() = fallbackSocket!!.isConnected
    }

    /**
     * Exception thrown in case the fallback fails
     */
    class FallbackException(e: Exception) : Exception(e) {
        companion object {
            /**
             * Exceptions are Serializable, so a fixed id keeps the serialized form stable.
             */
            private const val serialVersionUID = 1L
        }
    }

    /**
     * The bluetooth socket
     */
    private var bluetoothSocket: BluetoothSocketWrapper? = null

    /**
     * Close a socket, logging any error
     */
    private fun closeQuietly(socket: BluetoothSocketWrapper?) {
        try {
            socket?.close()
        } catch (e: IOException) {
            logger?.warn(2, message = "Could not close bluetooth socket. Error = ${e.message}")
        }
    }

    /**
     * Connect to the bluetooth device and get the bluetoothSocket stream
     *
     * @return the connected socket or null if not connected
     */
    fun connect(): BluetoothSocketWrapper? {
        // This stays true unless the fallback path fails, so a first connect that succeeds returns
        // the native socket.
        var connected = true

        // log action
        logger?.info(2, message = "Attempting to connect bluetooth socket: ${device.name} $uuid")

        // try connect
        try {
            // socket type based on if the connection is secure
            bluetoothSocket = null
            bluetoothSocket = NativeBluetoothSocket(
                if (secure) device.createRfcommSocketToServiceRecord(uuid) else {
                    // The insecure variant creates an unauthenticated, unencrypted RFCOMM link.
                    device.createInsecureRfcommSocketToServiceRecord(uuid)
                }
            )

            // cancel discovery
            adapter.cancelDiscovery()

            // connect
            bluetoothSocket!!.connect()
        } catch (e: IOException) {
            val nativeSocket = bluetoothSocket ?: return null
            closeQuietly(nativeSocket)
            // The fallback reuses the remote device of the socket that just failed and builds a
            // new socket on channel 1.
            try {
                // transform native socket to fallback socket
                bluetoothSocket = FallbackBluetoothSocket(nativeSocket.underlyingSocket, secure)
                // The fallback connect waits 500 ms. An interrupt during the wait is caught below
                // and yields null.
                Thread.sleep(500)
                // connect fallback socket
                bluetoothSocket!!.connect()

            } catch (fallbackException: FallbackException) {

                // log action
                logger?.warn(2, message = "Could not initialize FallbackBluetoothSocket classes. Error = ${fallbackException.message}")
                // Each fallback failure only logs and clears the flag, so the caller gets null
                // instead of an exception.
                connected = false

            } catch (e1: InterruptedException) {
                // log action
                logger?.warn(2, message = "Could not initialize a socket before interruption. Error = ${e1.message}")
                Thread.currentThread().interrupt()
                closeQuietly(bluetoothSocket)
                connected = false
            } catch (e1: IOException) {
                // log action
                logger?.warn(2, message = "Could not initialize a socket, fallback got cancelled. Error = ${e1.message}")
                closeQuietly(bluetoothSocket)
                connected = false
            }
        }
        // if not connected return null
        return if (!connected) null else bluetoothSocket
    }
}
