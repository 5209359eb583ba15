/*
 * Turns a downloaded APK into an intent that the caller can launch. The file is checked first and
 * must be a regular file under the apk folder in app storage. On Android 8.0 and later, if the app
 * cannot yet request installs, the result is the unknown-sources settings screen. Otherwise the
 * file is exposed through FileProvider and returned as a package-installer view intent. Any
 * failure along the way gives Unavailable instead of an exception.
 */
package com.quatatro.ptt.data.update

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import com.quatatro.ptt.BuildConfig
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Resolves the installer handoff for a verified APK stored under the update cache.
 * It only builds the intent; the caller performs the launch.
 */
@Singleton
class AppUpdateInstaller @Inject constructor(
    @param:ApplicationContext private val context: Context,
) {
    fun resolve(apk: VerifiedApk): AppUpdateInstallAction {
        if (!isAvailableVerifiedFile(apk.file)) return AppUpdateInstallAction.Unavailable
        // The permission check comes before building a URI, so the user is sent to grant it and
        // must call resolve again afterwards.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !context.packageManager.canRequestPackageInstalls()) {
            val settings = Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${BuildConfig.APPLICATION_ID}"),
            )
            return AppUpdateInstallAction.OpenUnknownSourcesSettings(settings)
        }

        // getUriForFile throws if the file lies outside the provider's configured paths, so that
        // case maps to Unavailable.
        val uri = runCatching {
            FileProvider.getUriForFile(context, "${BuildConfig.APPLICATION_ID}.update-files", apk.file)
        }.getOrElse { return AppUpdateInstallAction.Unavailable }
        val install = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, APK_MIME_TYPE)
            // The installer needs this grant to read the content URI, because it runs in another
            // process.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        return AppUpdateInstallAction.OpenPackageInstaller(install)
    }

    // Only regular files inside the canonical apk/ cache directory qualify.
    private fun isAvailableVerifiedFile(file: File): Boolean =
        runCatching {
            val root = File(context.filesDir, "apk").canonicalFile
            // canonicalFile resolves ".." and symlinks, and the trailing separator rejects sibling
            // folders: files/apk-old/x.apk does not start with "files/apk/", so it fails, while
            // files/apk/x.apk passes.
            file.isFile && file.canonicalFile.path.startsWith(root.path + File.separator)
        }.getOrDefault(false)

    private companion object {
        const val APK_MIME_TYPE = "application/vnd.android.package-archive"
    }
}
