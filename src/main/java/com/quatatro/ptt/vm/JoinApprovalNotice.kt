package com.quatatro.ptt.vm

/**
 * Notice shown after a group join request is submitted. It says "申请已提交"
 * with the CTA "返回频道列表", not "加入成功", because submitting does not mean
 * the join itself succeeded (it may still be awaiting approval).
 */
data class JoinApprovalNotice(
    val title: String = "申请已提交",
    val message: String = "加入申请已发送。审核通过后，频道将显示在频道列表中。",
    val action: String = "返回频道列表",
)
