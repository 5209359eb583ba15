/*
 * Reads the package name, version code and signer fingerprints, either for an APK archive on disk
 * or for the installed app. Both paths query PackageManager with the same signing flags and turn
 * the result into an ApkArchiveIdentity. Each certificate becomes a SHA-256 hex string, so both
 * identities can be compared as plain string sets. The code branches on Android 9 for the
 * signing-info and long-version-code APIs.
 */
package com.quatatro.ptt.data.update

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import com.quatatro.ptt.BuildConfig
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.security.MessageDigest
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
internal class PackageManagerAppUpdateArchiveInspector @Inject constructor(
    @param:ApplicationContext private val context: Context,
) : AppUpdateArchiveInspector {
    /**
     * Returns null when PackageManager cannot parse the archive.
     */
    override fun candidateIdentity(apk: File): ApkArchiveIdentity? =
        archivePackageInfo(apk)?.toIdentity()

    /**
     * A null package info is turned into an IllegalStateException here, rather than a nullable
     * result.
     */
    override fun installedIdentity(): ApkArchiveIdentity =
        checkNotNull(installedPackageInfo()) { "Installed application identity is unavailable" }
            .toIdentity()

    @Suppress("DEPRECATION")
    private fun archivePackageInfo(apk: File): PackageInfo? =
        context.packageManager.getPackageArchiveInfo(apk.absolutePath, signingFlags())

    @Suppress("DEPRECATION")
    private fun installedPackageInfo(): PackageInfo? =
        context.packageManager.getPackageInfo(BuildConfig.APPLICATION_ID, signingFlags())

    private fun signingFlags(): Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageManager.GET_SIGNING_CERTIFICATES
        } else {
            @Suppress("DEPRECATION")
            PackageManager.GET_SIGNATURES
        }

    private fun PackageInfo.toIdentity(): ApkArchiveIdentity {
        val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // With several signers, every current signer is listed; with one signer, its rotation
            // history is listed instead. A null signingInfo gives an empty list.
            signingInfo?.let { info ->
                if (info.hasMultipleSigners()) info.apkContentsSigners else info.signingCertificateHistory
            }.orEmpty()
        } else {
            @Suppress("DEPRECATION")
            this.signatures.orEmpty()
        }
        val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            longVersionCode
        } else {
            @Suppress("DEPRECATION")
            this.versionCode.toLong()
        }
        // The signatures are passed through toLowerHex and collected into a set, so duplicate
        // certificates count only once.
        return ApkArchiveIdentity(
            packageName,
            versionCode,
            signatures.map { signature ->
                MessageDigest.getInstance("SHA-256")
                    .digest(signature.toByteArray())
                    .toLowerHex()
            }.toSet(),
        )
    }
}
