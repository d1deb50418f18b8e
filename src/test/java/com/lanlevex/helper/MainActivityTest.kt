package com.lanlevex.helper

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.TvStub

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val tmp = TemporaryFolder()
    private val tv = TvStub()
    /**
     * setup takes the activity through onCreate and onResume, so the views exist when the fields
     * below read them.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    private val screen = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
    private val status = screen.getChildAt(3) as TextView
    private val shown = mutableListOf<String>()

    init {
        status.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable) { shown += s.toString() }
        })
    }

    @After fun stop() {
        // Destroying the activity runs onDestroy, which closes the link and stops the worker.
        controller.destroy()
        tv.close()
    }

    private fun connect() {
        (screen.getChildAt(0) as EditText).setText("127.0.0.1:${tv.port}")
        screen.getChildAt(1).performClick()
        awaitStatus("已连接 127.0.0.1:${tv.port}")
    }

    private fun pick(file: File) {
        screen.getChildAt(2).performClick()
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, request.action)
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    private fun awaitStatus(expected: String) {
        val deadline = System.currentTimeMillis() + 30_000
        while (status.text.toString() != expected && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            // Without idling, the runOnUiThread posts from show would never run in the test.
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals(expected, status.text.toString())
    }

    @Test fun appStartsWithLabelThemeAndIcon() {
        assertEquals("电视助手", activity.title)
        assertEquals(0xFF1B1F24.toInt(), (activity.window.decorView.background as ColorDrawable).color)
        assertEquals("ic_helper", activity.resources.getResourceEntryName(activity.applicationInfo.icon))
    }

    @Test fun connectsThenPushesAndInstallsPickedApk() {
        connect()
        val apk = tmp.newFile("app.apk").apply { writeBytes("PK\u0003\u0004".toByteArray() + ByteArray(6000)) }
        pick(apk)
        awaitStatus("安装成功")
        assertTrue(shown.toString(), shown.contains("请在电视弹窗里选「允许」授权调试…") && shown.contains("正在推送 100%"))
        // The pushed APK must reach the TV's apps folder byte for byte.
        assertArrayEquals(apk.readBytes(), File(tv.appsDir, "helper.apk").readBytes())
    }

    @Test fun installShowsErrorsBeforeConnectAndForNonApk() {
        val notApk = tmp.newFile("notes.txt").apply { writeText("not a zip") }
        pick(notApk)
        // The link has not connected yet, so the push fails and work shows the error message.
        awaitStatus("连接已关闭")
        connect()
        pick(notApk)
        // Once connected, the text file is pushed, but pm install fails, so run reports failure.
        awaitStatus("安装失败")
    }
}
