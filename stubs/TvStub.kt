// Stand-in for the TV (a device): a plain adbd on 127.0.0.1 for the tests, written from AdbLink's side of
// the protocol. It checks keys and signatures for real, runs shell commands with this machine's sh (the
// pm beside this file comes first on its PATH) and stores pushed files at their path on this machine.
package stubs

import java.io.Closeable
import java.io.DataInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.math.BigInteger
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import java.security.KeyFactory
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.RSAPublicKeySpec
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

/** [refuseKeys]: the TV's user says no to new keys. [oldSync]: an older TV that knows only the numeric sync ids. */
class TvStub(private val refuseKeys: Boolean = false, private val oldSync: Boolean = false) : Closeable {
    private val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    private val keys = CopyOnWriteArrayList<PublicKey>()
    val port: Int get() = server.localPort
    /** Where `pm install` puts the installed apps. */
    val appsDir: File = Files.createTempDirectory("tv-apps").toFile()

    init {
        thread(isDaemon = true) {
            while (true) {
                val s = runCatching { server.accept() }.getOrNull() ?: break
                thread(isDaemon = true) { Conn(s).serve() }
            }
        }
    }

    override fun close() = server.close()

    private inner class Conn(private val socket: Socket) {
        private val ins = DataInputStream(socket.getInputStream())
        private val out = socket.getOutputStream()
        private val random = SecureRandom()
        private var token = ByteArray(20)
        private var clientMax = 4096
        private var nextId = 1
        private val syncs = HashMap<Int, Sync>()

        fun serve() = socket.use {
            try {
                while (true) handle()
            } catch (e: IOException) {
                // the phone hung up
            }
        }

        private fun handle() {
            // Only the command, arguments and length are used, and the checksum and magic words
            // are skipped without a check, whereas adbd drops a frame whose magic is not the
            // command's complement.
            val header = ByteBuffer.wrap(ByteArray(24).also { ins.readFully(it) }).order(ByteOrder.LITTLE_ENDIAN)
            val cmd = header.int
            val arg0 = header.int
            val arg1 = header.int
            val data = ByteArray(header.int).also { ins.readFully(it) }
            when (cmd) {
                CNXN -> { clientMax = arg1; sendToken() }
                AUTH -> when (arg0) {
                    AUTH_SIGNATURE -> if (keys.any { verify(it, data) }) sendConnected() else sendToken()
                    // A new key is stored and answered with CNXN at once, unlike a real device,
                    // which first asks its user on screen to allow it.
                    AUTH_RSAPUBLICKEY -> if (refuseKeys) sendToken() else { keys += publicKey(data); sendConnected() }
                }
                OPEN -> open(arg0, String(data).trimEnd('\u0000'))
                WRTE -> syncs[arg1]?.let { send(OKAY, arg1, arg0, ByteArray(0)); it.feed(data) }
                CLSE -> syncs.remove(arg1)?.file?.close()
            }
        }

        private fun sendToken() {
            random.nextBytes(token)
            send(AUTH, AUTH_TOKEN, 0, token)
        }

        private fun sendConnected() = send(CNXN, VERSION, MAX_DATA, "device::tv-stub\u0000".toByteArray())

        /** As adbd does, the 20-byte token itself is taken as the SHA-1 digest: it is not hashed again. */
        private fun verify(key: PublicKey, signature: ByteArray): Boolean = runCatching {
            Signature.getInstance("NONEwithRSA").run { initVerify(key); update(SHA1_DIGEST_INFO + token); verify(signature) }
        }.getOrDefault(false)

        /** Reads the 524-byte key: word count, n0inv, modulus and rr as little-endian words, exponent. */
        private fun publicKey(data: ByteArray): PublicKey {
            val raw = Base64.getDecoder().decode(String(data).trimEnd('\u0000').substringBefore(' '))
            val bb = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN)
            val words = bb.int
            bb.int
            val modulus = ByteArray(words * 4).also { bb.get(it) }.reversedArray()
            bb.position(bb.position() + words * 4)
            val spec = RSAPublicKeySpec(BigInteger(1, modulus), BigInteger.valueOf(bb.int.toLong()))
            return KeyFactory.getInstance("RSA").generatePublic(spec)
        }

        private fun open(peer: Int, destination: String) {
            val local = nextId++
            when {
                destination.startsWith("shell:") -> {
                    send(OKAY, local, peer, ByteArray(0))
                    val process = ProcessBuilder("sh", "-c", destination.removePrefix("shell:")).redirectErrorStream(true)
                        .apply {
                            environment()["PATH"] = File("stubs").absolutePath + File.pathSeparator + environment()["PATH"]
                            environment()["TV_APPS"] = appsDir.absolutePath
                        }.start()
                    // All the output is collected before the first WRTE goes out, unlike adbd,
                    // which forwards shell output while the command is still running.
                    val output = process.inputStream.readBytes()
                    process.waitFor()
                    for (from in output.indices step clientMax) {
                        send(WRTE, local, peer, output.copyOfRange(from, minOf(from + clientMax, output.size)))
                    }
                    send(CLSE, local, peer, ByteArray(0))
                }
                destination == "sync:" -> {
                    syncs[local] = Sync(local, peer)
                    send(OKAY, local, peer, ByteArray(0))
                }
                else -> send(CLSE, 0, peer, ByteArray(0))
            }
        }

        /** One sync: stream: packets of id, length and body, which may span WRTE frames. */
        private inner class Sync(private val local: Int, private val peer: Int) {
            private var pending = ByteArray(0)
            private var numeric = false
            private var failed = false
            var file: FileOutputStream? = null

            fun feed(data: ByteArray) {
                pending += data
                while (pending.size >= 8) {
                    val bb = ByteBuffer.wrap(pending).order(ByteOrder.LITTLE_ENDIAN)
                    val id = bb.int
                    // DONE's length field is the file's time, not a body.
                    val length = if (id == DONE || id == 6) 0 else bb.int
                    if (pending.size < 8 + length) return
                    val body = pending.copyOfRange(8, 8 + length)
                    pending = pending.copyOfRange(8 + length, pending.size)
                    if (!failed) packet(id, body)
                }
            }

            private fun packet(id: Int, body: ByteArray) {
                when (id) {
                    SEND, 3 -> {
                        numeric = id == 3
                        if (!numeric && oldSync) return fail("unknown command")
                        // The mode after the last comma is dropped, and the time in DONE is never
                        // applied. adbd, by contrast, sets the written file's mode and
                        // modification time.
                        val path = if (numeric) String(body) else String(body).substringBeforeLast(',')
                        try {
                            file = FileOutputStream(File(path).apply { parentFile?.mkdirs() })
                        } catch (e: IOException) {
                            fail("couldn't create file: ${e.message}")
                        }
                    }
                    DATA, 5 -> try {
                        file?.write(body)
                    } catch (e: IOException) {
                        fail("write failed: ${e.message}")
                    }
                    DONE, 6 -> {
                        file?.close()
                        file = null
                        reply(if (numeric) 6 else OKAY, ByteArray(0))
                    }
                    else -> fail("unknown command")
                }
            }

            private fun fail(message: String) {
                failed = true
                file?.close()
                reply(if (numeric) 7 else FAIL, message.toByteArray())
            }

            private fun reply(id: Int, body: ByteArray) = send(WRTE, local, peer,
                ByteBuffer.allocate(8 + body.size).order(ByteOrder.LITTLE_ENDIAN).putInt(id).putInt(body.size).put(body).array())
        }

        private fun send(cmd: Int, arg0: Int, arg1: Int, data: ByteArray) {
            val frame = ByteBuffer.allocate(24 + data.size).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(cmd).putInt(arg0).putInt(arg1).putInt(data.size)
                .putInt(data.sumOf { it.toInt() and 0xFF }).putInt(cmd.inv()).put(data)
            out.write(frame.array())
            out.flush()
        }
    }

    private companion object {
        fun id(s: String) = ByteBuffer.wrap(s.toByteArray()).order(ByteOrder.LITTLE_ENDIAN).int
        val CNXN = id("CNXN")
        val AUTH = id("AUTH")
        val OPEN = id("OPEN")
        val OKAY = id("OKAY")
        val CLSE = id("CLSE")
        val WRTE = id("WRTE")
        val SEND = id("SEND")
        val DATA = id("DATA")
        val DONE = id("DONE")
        val FAIL = id("FAIL")
        const val VERSION = 0x01000000
        const val MAX_DATA = 4096
        const val AUTH_TOKEN = 1
        const val AUTH_SIGNATURE = 2
        const val AUTH_RSAPUBLICKEY = 3
        /** DER DigestInfo header of a SHA-1 digest. */
        val SHA1_DIGEST_INFO = byteArrayOf(0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2B, 0x0E, 0x03, 0x02, 0x1A, 0x05, 0x00, 0x04, 0x14)
    }
}
