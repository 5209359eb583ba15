/*
 * Builds the diagnostics and update view models from an AppGraph's API and Moshi against a
 * StubServer shared by the class, and checks the state each one reaches. The update test assembles
 * the downloader, artifact store, APK verifier, download controller and installer by hand. Before
 * each manual check it sets the server's offered update through its test hook, then waits on the
 * main looper for the state to become the expected class.
 */
package com.quatatro.ptt.vm

import com.quatatro.ptt.data.AppUpdatePreference_Factory
import com.quatatro.ptt.data.AppUpdateRepository
import com.quatatro.ptt.data.update.AppUpdateApkVerifier_Factory
import com.quatatro.ptt.data.update.AppUpdateArtifactStore_Factory
import com.quatatro.ptt.data.update.AppUpdateDownloader_Factory
import com.quatatro.ptt.data.update.AppUpdateInstaller_Factory
import com.quatatro.ptt.data.update.PackageManagerAppUpdateArchiveInspector_Factory
import com.quatatro.ptt.di.AppUpdateNetworkModule_ProvideAppUpdateDownloadClientFactory
import com.quatatro.ptt.service.AppUpdateDownloadController_Factory
import com.quatatro.ptt.testing.AppGraph
import com.quatatro.ptt.testing.StubServer
import com.quatatro.ptt.testing.awaitMain
import com.quatatro.ptt.ui.diagnostics.DiagnosticsUiState
import com.quatatro.ptt.ui.diagnostics.DiagnosticsViewModel_Factory
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Diagnostics' backend version line and the update check, read through the view models from the replacement server. */
@RunWith(RobolectricTestRunner::class)
class DiagnosticsAndUpdateViewModelsTest {
    /**
     * One server process for the whole class; start assigns it before any test instance is
     * created.
     */
    companion object {
        private lateinit var server: StubServer
        @BeforeClass @JvmStatic fun start() { server = StubServer() }
        @AfterClass @JvmStatic fun stop() { server.close() }
    }

    /**
     * A new graph for each test instance; no test here signs in.
     */
    private val graph = AppGraph(server)

    @Test
    fun diagnosticsShowsTheBackendVersion() {
        val vm = DiagnosticsViewModel_Factory.newInstance(graph.api)
        vm.loadBackendVersion()
        // Waits until the text differs from that of a default-constructed state, whatever the
        // reason; the next line then pins the exact text.
        awaitMain { vm.state.value.versionText != DiagnosticsUiState().versionText }
        // The exact version text the server reports, as the view model formats it.
        assertEquals("local-stand-in · local", vm.state.value.versionText)
    }

    @Test
    fun updateCheckShowsTheOptionalThenTheRequiredDialog() {
        val app = graph.app
        val vm = AppUpdateViewModel_Factory.newInstance(
            AppUpdateRepository(graph.api),
            AppUpdatePreference_Factory.newInstance(app),
            AppUpdateDownloader_Factory.newInstance(
                AppUpdateNetworkModule_ProvideAppUpdateDownloadClientFactory.provideAppUpdateDownloadClient(),
                AppUpdateArtifactStore_Factory.newInstance(app, graph.moshi),
                AppUpdateApkVerifier_Factory.newInstance(PackageManagerAppUpdateArchiveInspector_Factory.newInstance(app)),
            ),
            AppUpdateDownloadController_Factory.newInstance(app, graph.moshi),
            AppUpdateInstaller_Factory.newInstance(app),
        )
        // Offers code 69, not required; a check from version 68 must lead to Available because 69
        // is greater than 68.
        server.offerUpdate("""{"latestVersionCode":69,"latestVersionName":"v11.57","required":false}""")
        vm.checkForUpdateManual(68)
        awaitMain { vm.state.value is AppUpdateUiState.Available }
        assertEquals(69, (vm.state.value as AppUpdateUiState.Available).update.latestVersionCode)

        // The same view model is checked again after a required offer of 70; the state was
        // Available, so waiting for Required cannot be met by the earlier result.
        server.offerUpdate("""{"latestVersionCode":70,"latestVersionName":"v11.58","required":true}""")
        vm.checkForUpdateManual(68)
        awaitMain { vm.state.value is AppUpdateUiState.Required }
        assertEquals(70, (vm.state.value as AppUpdateUiState.Required).update.latestVersionCode)
    }
}
