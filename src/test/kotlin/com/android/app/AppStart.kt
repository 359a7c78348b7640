// The program's start and an example of the JavaScript side, run under Robolectric (README, "Start"):
//   mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
//   mvn -q test -Dtest=JavaScriptSideExample -Dsurefire.failIfNoSpecifiedTests=false
// Neither name ends in Test, so `mvn test` leaves them out.
package com.android.app

import android.app.Activity
import android.content.ContentProvider
import android.content.pm.PackageManager
import android.content.pm.ActivityInfo
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.calravik.retail.android.PlotTesting
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.PromiseImpl
import com.google.firebase.FirebaseApp
import com.privator.android_chat_sdk.ChatClient
import com.privator.android_chat_sdk.waitFor
import com.privator.android_sdk.PrivatorSDK
import com.privator.android_sdk.chat.PrivatorChatActivity
import com.privator.android_sdk.client.PrivatorSDKClient
import com.privator.android_sdk.client.PrivatorSDKClientState
import keystore.standin.AndroidKeyStoreStandIn
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import plot.server.PlotServer
import privator.server.CallChannelModule
import privator.server.ChatRest
import privator.server.PrivatorServer
import java.awt.Font
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/** What the platform and the servers give the app: the key store, and the stand-in servers on 127.0.0.1. */
object Platform {
    private lateinit var privator: PrivatorServer
    private lateinit var plot: PlotServer

    /** Before the application is created: the settings that point the SDKs at the servers must be there. */
    fun start() {
        AndroidKeyStoreStandIn.install()
        // the app's Privator app id (R.string.privator_app_id)
        val calls = CallChannelModule(setOf("realemutua"))
        privator = PrivatorServer().start(calls, ChatRest("realemutua", calls))
        plot = PlotServer("""{"campaigns": [{"id": "welcome", "message": "Welcome to the office", "data": "welcome", "regions": [
            {"id": "office", "geohash": "u14zg", "latitude": 52.0, "longitude": 4.0, "radius": 200, "label": "Office"}]}]}""")
        System.setProperty("privator.sandbox.url", privator.baseUrl)
        System.setProperty("plot.server.url", plot.baseUrl())
        say("Privator server at ${privator.baseUrl}, Plot server at ${plot.baseUrl()}")
    }

    fun stop() {
        privator.stop()
        plot.stop()
    }

    fun say(what: String) = println("[start] $what")

    /**
     * What Android gives the app's process and Robolectric doesn't: its name in the application's info (the package's,
     * which WorkManager needs to run work in it), then the content providers of the (merged) manifest.
     */
    fun startProcess() {
        val app = RuntimeEnvironment.getApplication()
        app.applicationInfo.processName = app.packageName
        for (provider in app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers.orEmpty()) {
            Robolectric.setupContentProvider(Class.forName(provider.name).asSubclass(ContentProvider::class.java), provider.authority)
        }
    }

    /** Starts the app as Android does: the application from the manifest, then its launcher activity. */
    fun launch(): Activity {
        val app = RuntimeEnvironment.getApplication()
        val sdk = PrivatorSDK.getInstance() as PrivatorSDK
        say("application ${app.javaClass.name} created; Privator SDK with call ${sdk.callSdk != null}, chat ${sdk.chatSdk != null}, " +
                "whiteboard ${sdk.whiteboardSdk != null}, file sharing ${sdk.fileSharingSdk != null}")
        startProcess()
        say("the manifest's content providers created (Firebase initialised: ${FirebaseApp.getApps(app).isNotEmpty()})")
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = Robolectric.buildActivity(Class.forName(launcher.component!!.className).asSubclass(Activity::class.java), launcher).setup().get()
        val root = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)
        say("launcher ${activity.javaClass.name} resumed, showing ${root.javaClass.simpleName}" +
                (if (activity.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) ", kept in portrait" else ""))
        return activity
    }

    /**
     * Writes a picture of the activity's window to [file]: Robolectric draws natively on x86 Linux only, so this
     * paints the views itself, each background of one colour, each text, and a grey outline for other backgrounds.
     */
    fun screenshot(activity: Activity, file: String) {
        val root = activity.window.decorView
        val image = BufferedImage(root.width, root.height, BufferedImage.TYPE_INT_RGB)
        val g = image.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
        g.color = java.awt.Color.WHITE
        g.fillRect(0, 0, image.width, image.height)
        fun paint(view: View, left: Int, top: Int) {
            if (view.visibility != View.VISIBLE) return
            val x = left + view.left
            val y = top + view.top
            when (val background = view.background) {
                null -> Unit
                is ColorDrawable -> { g.color = java.awt.Color(background.color, true); g.fillRect(x, y, view.width, view.height) }
                else -> { g.color = java.awt.Color.LIGHT_GRAY; g.drawRect(x, y, view.width - 1, view.height - 1) }
            }
            if (view is TextView) {
                val text = view.text.ifEmpty { view.hint ?: "" }
                g.color = java.awt.Color(if (view.text.isEmpty()) view.currentHintTextColor else view.currentTextColor, true)
                g.font = Font(Font.SANS_SERIF, Font.PLAIN, view.textSize.toInt())
                g.drawString(text.toString(), x + view.paddingLeft, y + view.paddingTop + g.fontMetrics.ascent)
            }
            if (view is ViewGroup) for (i in 0 until view.childCount) paint(view.getChildAt(i), x - view.scrollX, y - view.scrollY)
        }
        paint(root, 0, 0)
        File(file).parentFile.mkdirs()
        ImageIO.write(image, "png", File(file))
        say("screenshot of ${activity.javaClass.simpleName} written to $file (${image.width}x${image.height})")
    }
}

/** A run on the platform: the servers are up before the application is created. */
@RunWith(RobolectricTestRunner::class)
abstract class OnThePlatform {
    companion object {
        @BeforeClass @JvmStatic fun platform() = Platform.start()
        @AfterClass @JvmStatic fun shutDown() = Platform.stop()
    }
}

/** The program's start: the application, the launcher activity, a screenshot (target/start-screen.png). */
class AppStart : OnThePlatform() {

    @Test
    fun start() = Platform.screenshot(Platform.launch(), "target/start-screen.png")
}

/** Plays the app's JavaScript: takes the native modules from the running app's React host and calls them. */
class JavaScriptSideExample : OnThePlatform() {

    @Test
    fun example() {
        // the device's user has allowed location, and stands in the office
        PlotTesting.grantLocation()
        val main = Platform.launch()
        val host = (main.application as ReactApplication).reactNativeHost.reactInstanceManager

        // await NativeModules.RNPrivatorSDK.startClient("amy")
        val started = PromiseImpl()
        host.callMethod("RNPrivatorSDK", "startClient", "amy", started)
        val client = PrivatorSDKClient.getInstance()
        waitFor("amy connected") { client.state == PrivatorSDKClientState.RUNNING }
        Platform.say("RNPrivatorSDK.startClient(\"amy\") resolved ${started.isSettled}: client ${client.state} for ${client.myAlias}")

        // NativeModules.PlotNotifications.enable()
        host.callMethod("PlotNotifications", "enable")
        PlotTesting.await { host.getEmittedEvents("GATHER_NOTIFICATIONS").isNotEmpty() }
        Platform.say("PlotNotifications.enable(): GATHER_NOTIFICATIONS ${host.getEmittedEvents("GATHER_NOTIFICATIONS")}")

        // NativeModules.RNPrivatorSDK.openChat("bea")
        host.callMethod("RNPrivatorSDK", "openChat", "bea")
        shadowOf(Looper.getMainLooper()).idle()
        val chat = Robolectric.buildActivity(PrivatorChatActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        waitFor("chat open") { ChatClient.getInstance().channelRepository?.channels?.get(chat.getRoomStructureKey()) != null }
        Platform.say("RNPrivatorSDK.openChat(\"bea\"): ${chat.javaClass.simpleName} for ${chat.getRoomStructureKey()}")
        Platform.screenshot(chat, "target/chat-screen.png")
        client.dispose()
    }
}
