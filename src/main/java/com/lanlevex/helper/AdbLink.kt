/*
 * Speaks the ADB wire protocol to a device over one TCP socket. connect opens the socket, sends a
 * CONNECT banner and answers AUTH challenges with a stored or newly generated RSA key until the
 * device replies CONNECT. After that, shell, run, shellOut and push each open their own stream
 * with OPEN and exchange WRTE, OKAY and CLSE frames. Everything goes through send and read, which
 * build and parse 24-byte little-endian headers. The socket, its streams, the nextId counter and
 * the negotiated maxData are shared by all calls. Each operation reads frames itself and skips
 * those addressed to other local ids, so operations must run one after another on one connection.
 */
package com.lanlevex.helper

import android.util.Base64
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.math.BigInteger
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.interfaces.RSAPrivateCrtKey
import java.security.interfaces.RSAPublicKey
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.RSAPublicKeySpec
import javax.crypto.Cipher

/**
 * ADB 客户端：用 TCP 连上电视的 adbd，完成 RSA 授权握手后执行 shell 命令、用 sync 推送文件。
 * 首次连接时电视端会弹窗请求授权，用户点允许后连接才真正建立。
 */
class AdbLink(private val keyFile: File) {

    /**
     * send and read raise this once the streams are cleared; read timeouts are not wrapped and
     * pass through as SocketTimeoutException.
     */
    class AdbError(msg: String) : Exception(msg)

    private var socket: Socket? = null
    private var input: DataInputStream? = null
    private var output: OutputStream? = null
    /**
     * Local stream ids start at 1 and grow with every shell or sync open; close does not reset the
     * counter.
     */
    private var nextId = 1
    /**
     * Starts at MAX_DATA and is replaced only by an in-range value from the device's CONNECT
     * reply; push uses it to size chunks.
     */
    var maxData = MAX_DATA
        private set

    val isConnected: Boolean get() = socket != null

    /** 连接并完成 ADB 握手。授权等待期最长约 90 秒。 */
    fun connect(host: String, port: Int, onWaitingApproval: () -> Unit) {
        // Any earlier socket is dropped first, so a reconnect never leaks the old connection.
        close()
        val s = Socket()
        try {
            s.connect(InetSocketAddress(host, port), 4000)
            // The 90-second read timeout covers the time the user needs to approve on the TV, and
            // it stays the default for all later reads.
            s.soTimeout = 90_000
            s.tcpNoDelay = true
        } catch (e: Exception) {
            s.close()
            throw AdbError("连不上 $host:$port，请确认电视开着 ADB 调试，且手机和电视连的是同一个 Wi-Fi。")
        }
        // The fields are set before the handshake because send and read depend on them, so
        // isConnected is already true while authorisation is pending.
        socket = s
        input = DataInputStream(s.getInputStream())
        output = s.getOutputStream()

        // A failed handshake drops the connection, so isConnected is false afterwards.
        try {
        val banner = "host::yilu-helper\u0000".toByteArray()
        send(CONNECT, VERSION, MAX_DATA, banner)

        // The same key is reused across connections so that an approval stored on the TV keeps
        // matching.
        val kp = loadOrCreateKey()
        var signaturePhase = false
        var publicKeyPhase = false
        val deadline = System.currentTimeMillis() + 90_000
        // Besides this deadline, each read can time out on its own, and that
        // SocketTimeoutException is closed over and rethrown by the outer catch.
        while (System.currentTimeMillis() <= deadline) {
            val msg = read()
            when (msg.cmd) {
                CONNECT -> {
                    // If the device reports 262144, maxData becomes 262144; a reply of 0 or more
                    // than 1 MiB keeps 4096.
                    if (msg.arg1 in 1..(1024 * 1024)) maxData = msg.arg1
                    return
                }
                AUTH -> when (msg.arg0) {
                    // The first token gets a signature. A second token means the key was not
                    // accepted, so the public key is sent and the user is asked to approve. A
                    // third token counts as a refusal.
                    AUTH_TOKEN -> {
                        if (!signaturePhase) {
                            // 先用已有密钥签名；电视不认时再发公钥请求授权
                            val signature = sign(kp, msg.data)
                            send(AUTH, AUTH_SIGNATURE, 0, signature)
                            signaturePhase = true
                        } else if (!publicKeyPhase) {
                            send(AUTH, AUTH_RSAPUBLICKEY, 0, (androidPublicKey(kp.public as RSAPublicKey) + " yilu-helper@phone\u0000").toByteArray())
                            publicKeyPhase = true
                            onWaitingApproval()
                        } else {
                            throw AdbError("电视拒绝了调试授权。请在电视弹窗里选「允许」后重试。")
                        }
                    }
                }
            }
        }
        throw AdbError("等电视回应超时了，请重试。")
        } catch (e: Exception) { close(); throw e }
    }

    /** 执行一条 shell 命令，返回其输出。 */
    fun shell(cmd: String): String {
        // The device labels its replies with this id in arg1, which is how replies are matched to
        // this command.
        val localId = nextId++
        send(OPEN, localId, 0, "shell:$cmd\u0000".toByteArray())

        // Bytes are collected and decoded once, so a character split across frames stays whole.
        val buffer = ByteArrayOutputStream()
        // Stays 0 until the device answers OKAY, so a closing CLSE is only echoed once the
        // device's id is known.
        var remoteId = 0
        while (true) {
            val msg = read()
            if (msg.arg1 != localId) continue
            when (msg.cmd) {
                OKAY -> remoteId = msg.arg0
                WRTE -> {
                    buffer.write(msg.data)
                    // Each chunk is acknowledged with the device's stream id; the device waits for
                    // this before it sends more.
                    send(OKAY, localId, msg.arg0, ByteArray(0))
                }
                CLSE -> {
                    if (remoteId != 0) send(CLSE, localId, remoteId, ByteArray(0))
                    break
                }
                else -> Unit
            }
        }
        // Decoded with the platform default charset. The loop ends only on CLSE, so a silent
        // device ends the call with a read timeout instead.
        return buffer.toString()
    }

    /** 执行命令并判断是否成功（退出码为 0 且没有明显报错）。 */
    fun run(cmd: String): Boolean {
        // stderr is merged and the exit status is echoed as a marker. The call succeeds only if
        // the marker reads 0 and the text has neither "Exception" nor "Error:" anywhere.
        val output = shell("$cmd 2>&1; echo __RC=\$?")
        return output.contains("__RC=0") && !output.contains("Exception") && !output.contains("Error:")
    }

    /** 执行 shell 命令，返回去掉退出码标记后的输出（含标准错误）。 */
    fun shellOut(cmd: String): String {
        val output = shell("$cmd 2>&1; echo __RC=\$?")
        // For example, "foo\n__RC=1\n" becomes "foo".
        return output.replace(Regex("__RC=\\d+"), "").trim()
    }

    /** 把本地流推送到电视的远程路径。优先 sync v2，不被接受时自动退回 v1 重试。 */
    fun push(src: InputStream, size: Long, remote: String, onProgress: (Int) -> Unit) {
        // The v1 retry sends the content again from its start.
        val content = src.buffered().apply { mark(Int.MAX_VALUE) }
        for (mode in listOf(SyncMode.V2, SyncMode.V1)) {
            // On the first pass this is a no-op that leaves the stream at its start.
            content.reset()
            val local = nextId++
            send(OPEN, local, 0, "sync:\u0000".toByteArray())
            var remoteId = 0
            var open = false
            while (!open) {
                val m = read()   // sync 打开阶段任何异常都直接上抛
                if (m.arg1 != local) continue
                when (m.cmd) {
                    OKAY -> { remoteId = m.arg0; open = true }
                    CLSE -> throw AdbError("电视拒绝打开 sync 通道。")
                }
            }
            // A false result moves on to the next mode; exceptions from runSync end the push at
            // once.
            if (runSync(local, remoteId, mode, content, size, remote, onProgress)) return
        }
        throw AdbError("电视不接受推包协议")
    }

    private enum class SyncMode { V2, V1 }

    private fun runSync(local: Int, rid: Int, mode: SyncMode, src: InputStream, size: Long, remote: String, onProgress: (Int) -> Unit): Boolean {
        val ids = if (mode == SyncMode.V2) TAG_IDS else V1_IDS
        // In v2 the remote path gets ",0" appended, so "/data/local/tmp/a.apk" is sent as
        // "/data/local/tmp/a.apk,0"; v1 sends the bare path.
        val pathField = if (mode == SyncMode.V2) "$remote,0".toByteArray() else remote.toByteArray()
        send(WRTE, local, rid, pack(ids.send, pathField))

        Log.i("HelperAdb", "sync mode=$mode local=$local rid=$rid chunk=${maxData - 24}")
        // maxData 4096 gives 4072-byte chunks, maxData 262144 is capped at 8000, and maxData 1000
        // is raised to 1024.
        val chunkSize = (maxData - 24).coerceIn(1024, 8000)
        val buf = ByteArray(chunkSize)
        var sent = 0L

        while (true) {
            val n = readFully(src, buf)
            if (n <= 0) break
            // Only the last, partial chunk is copied down to n bytes; full chunks reuse the
            // buffer.
            send(WRTE, local, rid, pack(ids.data, if (n == buf.size) buf else buf.copyOf(n)))
            sent += n
            // With size 10000, 4072 bytes sent reports 40. A size of 0 or less gives no updates
            // until the final 100.
            if (size > 0) onProgress((sent * 100 / size).toInt())
        }
        send(WRTE, local, rid, pack(ids.done, ByteArray(0)))
        Log.i("HelperAdb", "sent $sent/$size, DONE sent")

        // 等电视回包，最多等 4 秒；没回也不卡流程，后面按远端文件大小判定。
        setReadTimeout(4000)
        var tvOk = false
        var tvErr: String? = null
        var replyConnClosed = false
        try {
        loop@ while (true) {
            val m = read()
            if (m.arg1 != local) continue
            when (m.cmd) {
                // A CLSE from the device is echoed back, and the flag stops a second CLSE from
                // being sent below.
                CLSE -> { runCatching { send(CLSE, local, m.arg0, ByteArray(0)) }; replyConnClosed = true; break@loop }
                WRTE -> {
                    // A reply is an id, a length and a body. Shorter frames are still acknowledged
                    // but not parsed.
                    if (m.data.size >= 8) {
                        val bb = ByteBuffer.wrap(m.data).order(ByteOrder.LITTLE_ENDIAN)
                        val replyId = bb.int
                        val len = bb.int
                        val body = if (len > 0 && m.data.size >= 8 + len) m.data.copyOfRange(8, 8 + len) else ByteArray(0)
                        // Reply ids are matched against both the current mode's ids and the FourCC
                        // ids.
                        if (replyId == ids.fail || replyId == TAG_IDS.fail) tvErr = String(body)
                        else if (replyId == ids.done || replyId == TAG_IDS.done || replyId == TAG_IDS.okay) tvOk = true
                        Log.i("HelperAdb", "reply id=$replyId len=$len body=$tvErr")
                    }
                    runCatching { send(OKAY, local, m.arg0, ByteArray(0)) }
                    if (tvOk || tvErr != null) break@loop
                }
                else -> Unit
            }
        }
        } catch (e: SocketTimeoutException) {
            Log.i("HelperAdb", "no reply within 4s, falling back to size check")
        } finally {
            // This runs even when another exception escapes, so later reads get the 90-second
            // timeout again.
            setReadTimeout(90_000)
        }
        // The sync channel is ended here unless the TV has already closed it.
        if (!replyConnClosed) runCatching { send(CLSE, local, rid, ByteArray(0)) }

        // 电视报错时按报错处理；否则比对远端文件大小做真值判定。
        tvErr?.let {
            // In v2 mode only these two error texts lead to a v1 retry; any other device error is
            // fatal.
            if (mode == SyncMode.V2 && (it.contains("unknown command") || it.contains("missing ,"))) return false
            throw AdbError("电视拒绝了写入：$it")
        }
        // A size that cannot be read comes back as -1, which fails the comparison for any real
        // size.
        val remoteSize = remoteSize(remote)
        Log.i("HelperAdb", "reply ok=$tvOk closed=$replyConnClosed remoteSize=$remoteSize expect=$size")
        if (remoteSize != size) {
            // v2 大小不对时返回 false，由 push() 退回 v1 重试。
            if (mode == SyncMode.V2) return false
            throw AdbError("传过去只有 $remoteSize 字节（应为 $size），请重试。")
        }
        onProgress(100)
        return true
    }

    /** 读取远端文件大小：先用 stat，失败再解析 ls -l；都不行返回 -1。 */
    private fun remoteSize(remote: String): Long {
        // Failures become an empty string, and non-numeric output falls through to ls.
        val statOutput = runCatching { shellOut("stat -c %s $remote") }.getOrDefault("").trim()
        statOutput.toLongOrNull()?.let { return it }

        val listing = runCatching { shellOut("ls -l $remote") }.getOrDefault("").trim()
        val fields = listing.split(Regex("\\s+"))
        // In a line such as "-rw-r--r-- 1 shell shell 5000 …", the fifth field, 5000, is the size.
        if (fields.size >= 5) fields[4].toLongOrNull()?.let { return it }
        return -1
    }

    private fun setReadTimeout(ms: Int) {
        // This does nothing without a socket, and errors on a closed socket are ignored.
        runCatching { socket?.soTimeout = ms }
    }

    /**
     * Layout: 4-byte id, 4-byte body length (both little-endian), then the body.
     */
    private fun pack(id: Int, body: ByteArray): ByteArray =
        ByteBuffer.allocate(8 + body.size).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(id).putInt(body.size).put(body).array()

    /** 从流里读满 buf（除非到文件尾），返回实际读到的字节数。 */
    private fun readFully(src: InputStream, buf: ByteArray): Int {
        // InputStream.read may return fewer bytes than asked, so this loops. A result below
        // buf.size happens only at the end of the stream, and 0 means nothing is left.
        var off = 0
        while (off < buf.size) {
            val r = src.read(buf, off, buf.size - off)
            if (r <= 0) break
            off += r
        }
        return off
    }

    fun close() {
        runCatching { socket?.close() }
        // Clearing the streams makes later send or read calls fail with AdbError. Calling close
        // twice is harmless.
        socket = null; input = null; output = null
    }

    // ─────────────────────────── 底层收发 ───────────────────────────

    private fun send(cmd: Int, a0: Int, a1: Int, data: ByteArray) {
        val out = output ?: throw AdbError("连接已关闭")
        val buf = ByteBuffer.allocate(24 + data.size).order(ByteOrder.LITTLE_ENDIAN)
        // Header: command, two args, length, checksum as the sum of unsigned data bytes, and the
        // command bit-inverted. Data {0x01, 0xFF} gives a checksum of 256.
        buf.putInt(cmd).putInt(a0).putInt(a1).putInt(data.size).putInt(data.sumOf { it.toInt() and 0xFF }).putInt(cmd.inv())
        buf.put(data)
        // Locking on the stream keeps the header and body of a frame together in one write.
        synchronized(out) {
            out.write(buf.array())
            out.flush()
        }
    }

    /** 读一帧；读超时抛 SocketTimeoutException 交给调用方处理，不改超时设置。 */
    private fun read(): Msg {
        val ins = input ?: throw AdbError("连接已关闭")
        val header = ByteArray(24)
        try {
            ins.readFully(header)
        } catch (e: SocketTimeoutException) {
            // 超时原样抛出，由调用方决定怎么处理
            throw e
        } catch (e: Exception) {
            throw AdbError("和电视的连接断了（${e.message ?: "socket closed"}）。")
        }
        val bb = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN)
        val cmd = bb.int
        val arg0 = bb.int
        val arg1 = bb.int
        val len = bb.int
        bb.int // checksum
        bb.int // magic
        // A negative length or one above 1 MiB is rejected before any buffer is allocated.
        if (len !in 0..(1024 * 1024)) throw AdbError("报文长度异常：$len")
        val data = ByteArray(len)
        // Errors here are not wrapped in AdbError, unlike errors while reading the header.
        if (len > 0) ins.readFully(data)
        return Msg(cmd, arg0, arg1, data)
    }

    private class Msg(val cmd: Int, val arg0: Int, val arg1: Int, val data: ByteArray)

    // ─────────────────────────── ADB 密钥 ───────────────────────────

    private fun loadOrCreateKey(): KeyPair {
        return runCatching {
            val kf = KeyFactory.getInstance("RSA")
            // The public key is rebuilt from the CRT private key's modulus and exponent, so only
            // the private key is stored.
            val rsa = kf.generatePrivate(PKCS8EncodedKeySpec(keyFile.readBytes())) as RSAPrivateCrtKey
            KeyPair(kf.generatePublic(RSAPublicKeySpec(rsa.modulus, rsa.publicExponent)), rsa)
        }.getOrElse {
            // A missing or unreadable key file leads to a new 2048-bit pair, which the TV must
            // approve again.
            val kg = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }
            kg.generateKeyPair().also { keyFile.writeBytes(it.private.encoded) }
        }
    }

    /** ADB 的 RSA 签名：令牌本身即当作 SHA-1 摘要，加上 DigestInfo 前缀后，用私钥做 PKCS#1 v1.5 加密。 */
    private fun sign(kp: KeyPair, token: ByteArray): ByteArray {
        val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
        cipher.init(Cipher.ENCRYPT_MODE, kp.private)
        return cipher.doFinal(SHA1_DIGEST_INFO + token)
    }

    /** 公钥写成 adbd 认的格式：modulus/rr/n0inv 以 32 位小端数组按 Base64 编码。 */
    private fun androidPublicKey(pub: RSAPublicKey): String {
        val n = pub.modulus
        val big32 = BigInteger.ONE.shiftLeft(32)
        // Example: n mod 2^32 = 3 has inverse 2863311531, so n0inv = 4294967296 − 2863311531 =
        // 1431655765. The modulus is odd, so the inverse exists.
        val n0inv = big32.subtract(n.mod(big32).modInverse(big32))
        // (2^2048)^2 mod n; it uses 2048 bits regardless of the loaded key's size.
        val rr = BigInteger.ONE.shiftLeft(2048).pow(2).mod(n)
        // 256 + 8 + 256 + 4 = 524 bytes: word count, n0inv, modulus words, rr words, exponent.
        val buf = ByteBuffer.allocate(RSANUMBYTES + 2 * 4 + RSANUMBYTES + 4).order(ByteOrder.LITTLE_ENDIAN)
        buf.putInt(RSANUMWORDS).putInt(n0inv.toInt())
        putLittleWords(buf, n, RSANUMWORDS)
        putLittleWords(buf, rr, RSANUMWORDS)
        buf.putInt(pub.publicExponent.toInt())
        return Base64.encodeToString(buf.array(), Base64.NO_WRAP)
    }

    private fun putLittleWords(b: ByteBuffer, v: BigInteger, words: Int) {
        var x = v
        val mask = BigInteger.valueOf(0xFFFFFFFFL)
        // The lowest word is written first. For example, 2^32 + 5 over two words writes 5 and then
        // 1. Bits beyond the given word count are dropped.
        repeat(words) { b.putInt((x and mask).toInt()); x = x shr 32 }
    }

    companion object {
        private const val CONNECT = 0x4E584E43   // "CNXN"
        private const val AUTH = 0x48545541      // "AUTH"
        private const val OPEN = 0x4E45504F      // "OPEN"
        private const val OKAY = 0x59414B4F      // "OKAY"
        private const val CLSE = 0x45534C43      // "CLSE"
        private const val WRTE = 0x45545257      // "WRTE"
        private const val VERSION = 0x01000000
        /**
         * This value is offered in CONNECT and is also maxData's starting value.
         */
        private const val MAX_DATA = 4096

        private const val AUTH_TOKEN = 1
        private const val AUTH_SIGNATURE = 2
        private const val AUTH_RSAPUBLICKEY = 3

        private const val RSANUMWORDS = 64                 // 2048 位
        private const val RSANUMBYTES = RSANUMWORDS * 4

        // SHA-1 的 DER 编码 DigestInfo 前缀，签名时拼在摘要前面。
        private val SHA1_DIGEST_INFO = byteArrayOf(
            0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2B, 0x0E, 0x03, 0x02,
            0x1A, 0x05, 0x00, 0x04, 0x14
        )

        /**
         * The first character becomes the lowest byte, so tag("DATA") is 0x41544144.
         */
        private fun tag(s: String): Int =
            (s[0].code and 0xFF) or ((s[1].code and 0xFF) shl 8) or ((s[2].code and 0xFF) shl 16) or ((s[3].code and 0xFF) shl 24)
        private val TAG_IDS = Ids(tag("SEND"), tag("DATA"), tag("DONE"), tag("FAIL"), tag("OKAY"))
        /**
         * Here done and okay share one id.
         */
        private val V1_IDS = Ids(0x03, 0x05, 0x06, 0x07, 0x06)
    }

    /** sync 协议各控制消息的 id 集：v2 用 FourCC，v1 用小整数。 */
    private class Ids(val send: Int, val data: Int, val done: Int, val fail: Int, val okay: Int)
}
