/*
 * Exception with a fixed user-facing message for unavailable password setup.
 */
package com.quatatro.ptt.data

class PasswordFlowUnavailable : IllegalStateException("密码设置暂不可用，请稍后重试")
