package com.quatatro.ptt.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.quatatro.ptt.vm.EmailSecurityState

@Composable
internal fun RowScope.EmailSecurityButtonLabel(deleting: Boolean, state: State<EmailSecurityState>) {
    // Busy is checked first; deleting only chooses between the delete and save wording in either
    // state.
    Text(
        if (state.value.busy) if (deleting) "注销中…" else "保存中…" else if (deleting) "确认注销" else "保存",
        fontSize = 17.sp,
        fontWeight = FontWeight.SemiBold,
    )
}
