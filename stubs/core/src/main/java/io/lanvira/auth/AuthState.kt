// Stand-in for the missing core library (io.lanvira.auth): auth state and its error type.
package io.lanvira.auth

sealed interface AuthState {
    data object NotReady : AuthState
    data object Unauthenticated : AuthState
    data class Authenticated(val user: LanviraUser) : AuthState
}

open class AuthenticationException(message: String) : Exception(message)
