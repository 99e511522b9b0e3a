/*
 * Holds a suspending callback that supplies a token string for custom-auth login.
 */
package io.lanvira.sdk

data class LoginWithCustomAuthConfig(
    val tokenProvider: suspend () -> String
)
