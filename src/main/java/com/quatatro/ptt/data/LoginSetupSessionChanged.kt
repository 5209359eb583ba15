/*
 * IllegalStateException whose user-facing message asks the user to log in again.
 */
package com.quatatro.ptt.data

class LoginSetupSessionChanged : IllegalStateException("登录已失效，请重新登录")
