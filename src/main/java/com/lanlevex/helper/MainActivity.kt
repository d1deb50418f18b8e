/*
 * Builds a one-screen layout in code: an address field, a connect button, an install button and a
 * status line. Both buttons end in work, which runs the job on the one worker thread and sends the
 * returned text, or the exception's message, to the status line through show. With a single
 * thread, an install started during a connect waits until that connect has finished. Installing
 * pushes the picked APK to REMOTE_APK with progress, then runs pm install on it.
 */
package com.lanlevex.helper

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import java.io.File
import java.util.concurrent.Executors

/**
 * 启动界面：输入电视地址并连接，再选一个 APK 推到电视上安装。
 * 阻塞的 AdbLink 调用都在一个后台线程里跑，结果回到界面线程显示。
 */
class MainActivity : Activity() {

    private val worker = Executors.newSingleThreadExecutor()
    private lateinit var link: AdbLink
    private lateinit var status: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        link = AdbLink(File(filesDir, "adbkey"))
        val address = EditText(this).apply { hint = "电视 IP（或 IP:端口，默认 5555）" }
        val connect = Button(this).apply { text = "连接" }
        val install = Button(this).apply { text = "安装 APK" }
        status = TextView(this)
        connect.setOnClickListener {
            // "host:6000" gives port 6000; with no colon, or a port that is not a number, the port
            // is 5555.
            val parts = address.text.toString().trim().split(":")
            val port = parts.getOrNull(1)?.toIntOrNull() ?: 5555
            work {
                // This callback runs on the worker thread, so it goes through show to reach the
                // status line.
                link.connect(parts[0], port) { show("请在电视弹窗里选「允许」授权调试…") }
                "已连接 ${parts[0]}:$port"
            }
        }
        install.setOnClickListener {
            startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("application/vnd.android.package-archive"), PICK_APK)
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(32, 32, 32, 32)
            listOf(address, connect, install, status).forEach { addView(it) }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val uri = data?.data
        // A cancelled pick, or a result with no URI, is ignored.
        if (requestCode != PICK_APK || resultCode != RESULT_OK || uri == null) return
        work {
            // The size is read first so push can turn bytes sent into a percentage.
            val size = contentResolver.openFileDescriptor(uri, "r")!!.use { it.statSize }
            contentResolver.openInputStream(uri)!!.use { apk ->
                link.push(apk, size, REMOTE_APK) { show("正在推送 $it%") }
            }
            show("正在安装…")
            if (link.run("pm install -r $REMOTE_APK")) "安装成功" else "安装失败"
        }
    }

    override fun onDestroy() {
        link.close()
        worker.shutdown()
        super.onDestroy()
    }

    /** 在后台线程执行，返回的文字或异常信息显示在状态栏。 */
    private fun work(job: () -> String) = worker.execute {
        // A failing job shows its error message in place of a result.
        show(try { job() } catch (e: Exception) { e.message ?: e.toString() })
    }

    private fun show(text: String) = runOnUiThread { status.text = text }

    private companion object {
        const val PICK_APK = 1
        const val REMOTE_APK = "/data/local/tmp/helper.apk"
    }
}
