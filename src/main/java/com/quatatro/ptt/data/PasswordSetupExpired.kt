/*
 * Exception with a fixed user-facing message for expired verification.
 */
package com.quatatro.ptt.data

class PasswordSetupExpired : IllegalStateException("验证权限已过期，请验证邮箱")
