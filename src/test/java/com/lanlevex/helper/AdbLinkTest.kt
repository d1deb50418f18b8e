/*
 * Runs AdbLink against a TvStub on the loopback address, with the key file kept in a temporary
 * folder for each test. connected makes a link and connects it, ignoring the approval callback.
 * assertFails expects an AdbError whose message starts with the given prefix. The tests cover
 * approving and reusing a key, refused and unreachable connections, shell output larger than one
 * frame, success rules for run, pushes with progress, the fallback for older sync and calls after
 * close.
 */
package com.lanlevex.helper

import java.io.ByteArrayInputStream
import java.io.File
import java.net.ServerSocket
import kotlin.random.Random
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.TvStub

@RunWith(RobolectricTestRunner::class)
class AdbLinkTest {
    @get:Rule val tmp = TemporaryFolder()
    private val tv = TvStub()

    @After fun stopTv() = tv.close()

    private fun connected(port: Int = tv.port) = AdbLink(File(tmp.root, "adbkey")).apply { connect("127.0.0.1", port) {} }

    private fun assertFails(prefix: String, call: () -> Unit) {
        val e = assertThrows(AdbLink.AdbError::class.java) { call() }
        assertTrue(e.message, e.message!!.startsWith(prefix))
    }

    @Test fun newKeyIsApprovedOnceThenSavedKeySigns() {
        val keyFile = File(tmp.root, "adbkey")
        var asked = 0
        // The first connect has no saved key, so the TV is asked once. The second connect signs
        // with the saved key, so asked stays at 1.
        AdbLink(keyFile).apply { connect("127.0.0.1", tv.port) { asked++ } }.close()
        assertEquals(1, asked)
        assertTrue(keyFile.length() > 0)
        AdbLink(keyFile).apply { connect("127.0.0.1", tv.port) { asked++ } }.close()
        assertEquals(1, asked)
    }

    @Test fun connectFailsWhenTvRefusesOrNothingListens() {
        TvStub(refuseKeys = true).use { refusing -> assertFails("电视拒绝了调试授权") { connected(refusing.port) } }
        // Binding port 0 and closing the socket at once leaves a port that nothing listens on.
        val port = ServerSocket(0).use { it.localPort }
        assertFails("连不上 127.0.0.1:$port") { connected(port) }
    }

    @Test fun shellOutReadsStdoutAndStderrBeyondOneFrame() {
        val out = connected().shellOut("head -c 5000 /dev/zero | tr '\\0' a; echo; echo oops >&2")
        // stderr follows stdout in one string because the stub merges both streams.
        assertEquals("a".repeat(5000) + "\noops", out)
    }

    @Test fun runNeedsExitCodeZeroAndNoError() {
        val link = connected()
        assertTrue(link.run("true"))
        assertFalse(link.run("false"))
        // Exit code 0 still counts as failure when the output reports an error.
        assertFalse(link.run("echo Error: no space"))
    }

    @Test fun pushSendsWholeFileWithProgress() {
        val data = Random(1).nextBytes(20_000)
        val dest = File(tmp.root, "tv/app.apk")
        val progress = mutableListOf<Int>()
        connected().push(ByteArrayInputStream(data), data.size.toLong(), dest.path) { progress += it }
        assertArrayEquals(data, dest.readBytes())
        assertEquals(100, progress.last())
    }

    @Test fun pushRetriesOnOlderTvAndReportsWriteFailure() {
        val data = Random(2).nextBytes(10_000)
        val dest = File(tmp.root, "old/app.apk")
        // This TV rejects the named SEND, so push has to retry with the older form to deliver the
        // file.
        TvStub(oldSync = true).use { old -> connected(old.port).push(ByteArrayInputStream(data), data.size.toLong(), dest.path) {} }
        assertArrayEquals(data, dest.readBytes())
        // blocker is a plain file, so no directory can be made under it and the TV reports a
        // failed write.
        val blocker = tmp.newFile("blocker")
        assertFails("电视拒绝了写入") { connected().push(ByteArrayInputStream(data), data.size.toLong(), "$blocker/app.apk") {} }
    }

    @Test fun closedLinkRefusesCalls() {
        val link = connected()
        link.close()
        assertFails("连接已关闭") { link.shell("true") }
    }
}
