package com.quatatro.ptt.testing

import java.io.File
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Runs the replacement backend (stubs/server/server.js) on a free port of this machine and points
 * the app's `ptt.apiBaseUrl` and `ptt.livekitUrl` settings at it (the LiveKit stand-in keys its
 * rooms by that URL). Its stdout is read on, so mailed codes can be taken.
 */
class StubServer(vararg args: String) : AutoCloseable {
    private val process = ProcessBuilder(
        listOf("node", File(System.getProperty("user.dir"), "stubs/server/server.js").path, "--port", "0") + args,
    ).redirectError(ProcessBuilder.Redirect.DISCARD).start()
    private val lines = LinkedBlockingQueue<String>()
    val baseUrl: String

    init {
        val out = process.inputStream.bufferedReader()
        val first = out.readLine() ?: error("stub server did not start")
        baseUrl = "${if ("--tls-cert" in args) "https" else "http"}://${first.removePrefix("listening ").trim()}/"
        thread(isDaemon = true) { out.forEachLine(lines::add) }
        System.setProperty("ptt.apiBaseUrl", baseUrl)
        System.setProperty("ptt.livekitUrl", baseUrl.replaceFirst("http", "ws"))
    }

    /** The next code the server mails to [email]. */
    fun mailCode(email: String): String {
        val pattern = Regex("^mail to ${Regex.escape(email)}: code (\\d{6})")
        while (true) {
            val line = lines.poll(10, TimeUnit.SECONDS) ?: error("no code mailed to $email")
            pattern.find(line)?.let { return it.groupValues[1] }
        }
    }

    /** The devices registered for the user with [email], as the server's test hook lists them. */
    fun devices(email: String): JSONArray =
        JSONObject(URL("${baseUrl}__test/devices?email=${URLEncoder.encode(email, "UTF-8")}").readText()).getJSONArray("data")

    /** Sets the update the server offers (its test hook; see the top of server.js). */
    fun offerUpdate(json: String) = send("POST", "__test/app-update", json.toByteArray(), "application/json")

    /** Stores [bytes] in the server's files directory, served at /files/[name]. */
    fun putFile(name: String, bytes: ByteArray) = send("PUT", "__test/files/$name", bytes, "application/octet-stream")

    private fun send(method: String, path: String, body: ByteArray, type: String) {
        val request = Request.Builder().url(baseUrl + path).method(method, body.toRequestBody(type.toMediaType())).build()
        OkHttpClient().newCall(request).execute().use { check(it.isSuccessful) { "$method $path: ${it.code}" } }
    }

    override fun close() {
        System.clearProperty("ptt.apiBaseUrl")
        System.clearProperty("ptt.livekitUrl")
        process.destroy()
        process.waitFor(5, TimeUnit.SECONDS)
    }
}
