/*
 * Runs the app-update download against a StubServer serving https with a certificate made at class
 * start, using the APK files in target/update-apks. Robolectric's package manager is told the
 * installed app's signer and, per test, what each downloaded file reports as an archive. One test
 * goes from the view model's update check through the service intent to an installer intent. The
 * others call a service's downloader directly and check which AppUpdateFailure it ends with: a bad
 * checksum, package or signer, or a resumed part file.
 */
package com.quatatro.ptt.service

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import com.quatatro.ptt.data.AppUpdatePreference_Factory
import com.quatatro.ptt.data.AppUpdateRepository
import com.quatatro.ptt.data.dto.AppUpdateDto
import com.quatatro.ptt.data.update.AppUpdateArtifactStore_Factory
import com.quatatro.ptt.data.update.AppUpdateDownloadState
import com.quatatro.ptt.data.update.AppUpdateFailure
import com.quatatro.ptt.data.update.AppUpdateInstallAction
import com.quatatro.ptt.data.update.AppUpdateInstaller_Factory
import com.quatatro.ptt.testing.AppGraph
import com.quatatro.ptt.testing.StubServer
import com.quatatro.ptt.testing.awaitMain
import com.quatatro.ptt.vm.AppUpdateUiState
import com.quatatro.ptt.vm.AppUpdateViewModel_Factory
import java.io.File
import java.nio.file.Files
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The update download as the program runs it: the view model's start sends the service its
 * intent, the host runs AppUpdateDownloadService, and the APKs the build made come from the
 * replacement server over https.
 */
@RunWith(RobolectricTestRunner::class)
class AppUpdateDownloadTest {
    companion object {
        private lateinit var server: StubServer
        private val apks = File("target/update-apks")

        /**
         * Runs an external command with inherited output and fails with the command line if the
         * command exits non-zero. openssl and keytool must be on the PATH.
         */
        private fun run(vararg command: String) = check(ProcessBuilder(*command).inheritIO().start().waitFor() == 0) { command.toList() }

        /** A self-signed certificate for 127.0.0.1, which this JVM is told to trust. */
        @BeforeClass @JvmStatic fun start() {
            val tls = Files.createTempDirectory("stub-tls").toFile()
            run("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "1", "-subj", "/CN=127.0.0.1",
                "-addext", "subjectAltName=IP:127.0.0.1", "-keyout", "$tls/key.pem", "-out", "$tls/cert.pem")
            run("keytool", "-importcert", "-noprompt", "-alias", "stub", "-file", "$tls/cert.pem",
                "-keystore", "$tls/trust.p12", "-storetype", "PKCS12", "-storepass", "changeit")
            // These JSSE properties name the default trust store. They are set here, before the
            // server or any client exists, so the first default SSL context picks them up.
            System.setProperty("javax.net.ssl.trustStore", "$tls/trust.p12")
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
            server = StubServer("--tls-cert", "$tls/cert.pem", "--tls-key", "$tls/key.pem")
            // Both APKs are stored on the server once for all tests. Offers point at them by file
            // name.
            for (name in listOf("update-69.apk", "other-package-69.apk")) server.putFile(name, File(apks, name).readBytes())
        }

        @AfterClass @JvmStatic fun stop() = server.close()
    }

    private val graph = AppGraph(server)
    private val app = graph.app
    private val store = AppUpdateArtifactStore_Factory.newInstance(app, graph.moshi)
    /**
     * This is the signer given to the installed app. Archives report it by default, so only the
     * signature case differs.
     */
    private val ourSigner = Signature(ByteArray(32) { 1 })

    init {
        // The host's part: Robolectric's package manager reads no APK, so it is told what the
        // installed app and each downloaded archive carry, as Android would read them.
        val installed = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
        installed.signingInfo = signing(ourSigner)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
    }

    /**
     * The SigningInfo shadow gets a one-element signer array.
     */
    private fun signing(signer: Signature) = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(signer)) }

    /** What getPackageArchiveInfo gives for the download of [versionCode]. */
    private fun archive(versionCode: Int, packageName: String = app.packageName, signer: Signature = ourSigner) {
        val info = PackageInfo().apply {
            this.packageName = packageName
            longVersionCode = versionCode.toLong()
            signingInfo = signing(signer)
        }
        // Archive info is looked up by path. Registering both the part path and the final path
        // returns the same info whichever file is read.
        for (file in listOf(store.partFile(versionCode), store.finalApkFile(versionCode))) {
            shadowOf(app.packageManager).setPackageArchiveInfo(file.absolutePath, info)
        }
    }

    @Test
    fun theServiceDownloadsVerifiesAndHandsTheApkToTheInstaller() {
        val service = Robolectric.buildService(AppUpdateDownloadService::class.java).create()
        val vm = AppUpdateViewModel_Factory.newInstance(
            AppUpdateRepository(graph.api),
            AppUpdatePreference_Factory.newInstance(app),
            service.get().downloader,
            AppUpdateDownloadController_Factory.newInstance(app, graph.moshi),
            AppUpdateInstaller_Factory.newInstance(app),
        )
        // The offer names version 69 while the check passes 68, so the manual check reports an
        // update as available.
        server.offerUpdate("""{"latestVersionCode":69,"latestVersionName":"v69","file":"update-69.apk"}""")
        archive(69)
        vm.checkForUpdateManual(68)
        awaitMain { vm.state.value is AppUpdateUiState.Available }
        vm.startDownload((vm.state.value as AppUpdateUiState.Available).update)

        // startDownload only sends an Intent. The test takes that Intent from the shadow app and
        // gives it to the service it already created, as the host would.
        val intent: Intent = shadowOf(app).nextStartedService
        service.withIntent(intent).startCommand(0, 1)
        awaitMain { vm.downloadState.value is AppUpdateDownloadState.ReadyToInstall }
        // The service must have stopped itself by the time the state reads ReadyToInstall.
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        // Installs are allowed through setCanRequestPackageInstalls, so the action opens the
        // package installer with a content URI and the APK MIME type.
        val install = vm.resolveInstallAction() as AppUpdateInstallAction.OpenPackageInstaller
        assertEquals("net.freetalker.app.update-files", install.intent.data!!.authority)
        assertEquals("application/vnd.android.package-archive", install.intent.type)
    }

    /** The offer the server makes for the build's APK [name]. */
    private fun offer(name: String) = File(apks, name).let { apk ->
        AppUpdateDto(
            platform = "android", latestVersionCode = 69, latestVersionName = "v69", minSupportedVersionCode = 0,
            forceUpdate = false, hasUpdate = true, apkUrl = "${server.baseUrl}files/$name",
            sha256 = MessageDigest.getInstance("SHA-256").digest(apk.readBytes()).joinToString("") { "%02x".format(it) },
            sizeBytes = apk.length(), releaseNotes = emptyList(),
        )
    }

    /**
     * Built lazily from a second service instance and shared by every download call in one test.
     * This is why download resets it after each run.
     */
    private val downloader by lazy { Robolectric.buildService(AppUpdateDownloadService::class.java).create().get().downloader }

    /** Runs the download to its end and gives the failure it ended with, if any. */
    private fun download(update: AppUpdateDto): AppUpdateFailure? {
        runBlocking { downloader.download(update, 68) }
        // Gives null for any end state other than Error. It then resets the downloader so the next
        // call in the same test starts clean.
        return (downloader.state.value as? AppUpdateDownloadState.Error)?.failure.also { downloader.reset() }
    }

    @Test
    fun aWrongChecksumPackageOrSignerIsRefused() {
        archive(69)
        // Each case first sets what the archive reports, then downloads. The first case replaces
        // the offered checksum. The second serves an APK whose info names another package. The
        // third keeps checksum and package but reports another signer.
        assertEquals(AppUpdateFailure.SHA256_MISMATCH, download(offer("update-69.apk").copy(sha256 = "0".repeat(64))))
        archive(69, packageName = "com.example.other")
        assertEquals(AppUpdateFailure.PACKAGE_MISMATCH, download(offer("other-package-69.apk")))
        archive(69, signer = Signature(ByteArray(32) { 2 }))
        assertEquals(AppUpdateFailure.SIGNATURE_MISMATCH, download(offer("update-69.apk")))
    }

    @Test
    fun anInterruptedDownloadResumesFromThePartItKept() {
        archive(69)
        val update = offer("update-69.apk")
        val bytes = File(apks, "update-69.apk").readBytes()
        // Round one keeps the real first half, so fetching the rest rebuilds the whole file with
        // no failure. Round two keeps a blank array of the same length, so the joined file cannot
        // match the checksum.
        for ((kept, failure) in listOf(bytes.copyOf(bytes.size / 2) to null, ByteArray(bytes.size / 2) to AppUpdateFailure.SHA256_MISMATCH)) {
            // Each round writes the sidecar for version 69 and the part file anew before
            // downloading.
            store.writePendingSidecar(69, update, System.currentTimeMillis())
            store.partFile(69).writeBytes(kept)
            // Only the rest is fetched (a Range request): a kept part that was not the file's start fails the checksum.
            assertEquals(failure, download(update))
        }
    }
}
