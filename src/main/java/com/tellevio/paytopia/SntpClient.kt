/*
 * Asks a time server over UDP for its clock and keeps the result in ntpTime. requestTime builds a
 * 48-byte request and stamps the local send time into it with writeTime. It reuses the same buffer
 * for the reply and decodes the server's transmit timestamp with readTime. On any failure it
 * returns false and leaves ntpTime as it was.
 */
package com.tellevio.paytopia

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress

/**
 * A small SNTP client: asks a time server over UDP port 123 for its time.
 */
class SntpClient
{
    // The server's time in ms since 1970, corrected by half the round trip; set by requestTime.
    var ntpTime: Long = 0

    fun requestTime(host: String, timeout: Int): Boolean
    {
        try {
            DatagramSocket().use { socket ->
                socket.soTimeout = timeout
                val address = InetAddress.getByName(host)
                val buffer = ByteArray(48)
                buffer[0] = ((3 shl 3) or 3).toByte() // version 3, mode 3 (client)
                val sendTime = System.currentTimeMillis()
                writeTime(buffer, 40, sendTime)
                socket.send(DatagramPacket(buffer, buffer.size, address, 123))
                val response = DatagramPacket(buffer, buffer.size)
                socket.receive(response)
                val receiveTime = System.currentTimeMillis()
                // The low three bits of the first byte are the mode, so a reply must be in server
                // mode 4 and a full 48 bytes long.
                if (response.length < 48 || (buffer[0].toInt() and 7) != 4) {
                    return false
                }
                val transmitTime = readTime(buffer, 40)
                // For example, a request sent at 1000 and answered at 1200, with server time T,
                // gives T + 100.
                ntpTime = transmitTime + (receiveTime - sendTime) / 2
                return true
            }
        } catch (e: Exception) {
            return false
        }
    }

    private fun readTime(b: ByteArray, off: Int): Long
    {
        var seconds = 0L
        var fraction = 0L
        for (i in 0..3) {
            seconds = (seconds shl 8) or (b[off + i].toLong() and 0xff)
            fraction = (fraction shl 8) or (b[off + 4 + i].toLong() and 0xff)
        }
        // For example, a fraction of 0x80000000 is half of 2^32, so it adds 500 ms.
        return (seconds - OFFSET_1900_TO_1970) * 1000 + fraction * 1000 / 0x100000000L
    }

    private fun writeTime(b: ByteArray, off: Int, millis: Long)
    {
        val seconds = millis / 1000 + OFFSET_1900_TO_1970
        val fraction = millis % 1000 * 0x100000000L / 1000
        for (i in 0..3) {
            b[off + i] = (seconds shr (24 - 8 * i)).toByte()
            b[off + 4 + i] = (fraction shr (24 - 8 * i)).toByte()
        }
    }

    companion object {
        // Seconds from 1900 (NTP epoch) to 1970 (Unix epoch)
        private const val OFFSET_1900_TO_1970 = 2208988800L
    }
}
