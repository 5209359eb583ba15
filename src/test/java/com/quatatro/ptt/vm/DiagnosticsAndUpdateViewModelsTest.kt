package com.quatatro.ptt.vm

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

/** Diagnostics' backend version line, read through the view model from the replacement server. */
@RunWith(RobolectricTestRunner::class)
class DiagnosticsAndUpdateViewModelsTest {
    companion object {
        private lateinit var server: StubServer
        @BeforeClass @JvmStatic fun start() { server = StubServer() }
        @AfterClass @JvmStatic fun stop() { server.close() }
    }

    private val graph = AppGraph(server)

    @Test
    fun diagnosticsShowsTheBackendVersion() {
        val vm = DiagnosticsViewModel_Factory.newInstance(graph.api)
        vm.loadBackendVersion()
        awaitMain { vm.state.value.versionText != DiagnosticsUiState().versionText }
        assertEquals("local-stand-in · local", vm.state.value.versionText)
    }
}
