/*
 * Robolectric tests of the SDK's authentication lifecycle: custom token login, persisting the
 * session and restoring it in a new instance with the same app id, logout, provider failures,
 * retrying a restore after the network returns, and the analytics event logged at initialization.
 */
package io.lanvira.sdk

import android.Manifest
import android.content.Context
import android.net.ConnectivityManager
import io.lanvira.auth.AuthState
import io.lanvira.auth.AuthenticationException
import io.lanvira.sdk.internal.LanviraInternal
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetwork

@RunWith(RobolectricTestRunner::class)
class AuthTest {
    /**
     * JUnit builds a new test instance per test method, so every test gets its own random token,
     * which the provider returns on each login.
     */
    private val token = "token-" + UUID.randomUUID()
    private val customAuth = LoginWithCustomAuthConfig { token }

    private fun withCustomAuth(config: LanviraConfig) = config.copy(customAuthConfig = customAuth)

    @Test
    fun loginPersistsTheSessionThatANewInstanceRestores() {
        val appId = newAppId()
        val first = initLanvira(appId, ::withCustomAuth)
        assertEquals(AuthState.Unauthenticated, runSdk { first.getAuthState() })
        assertEquals(false, runSdk { first.hasPersistedAuthCredentials() })

        val user = runSdk { first.customAuth.loginWithCustomAccessToken() }.getOrThrow()
        assertEquals(AuthState.Authenticated(user), first.authState.value)
        assertEquals(true, runSdk { first.hasPersistedAuthCredentials() })

        // The second instance has no token provider, so its user can only come from the session
        // stored by the first; it reports NotReady and isReady false until awaitReady completes
        // the restore.
        val restarted = initLanvira(appId)
        assertEquals(AuthState.NotReady, restarted.authState.value)
        assertFalse(restarted.isReady)
        runSdk { restarted.awaitReady() }
        assertTrue(restarted.isReady)
        assertEquals(user.id, restarted.user?.id)
        assertEquals(user.id, runSdk { restarted.getUser() }?.id)
    }

    @Test
    fun logoutEndsTheSessionAndClearsWhatIsStored() {
        val appId = newAppId()
        val lanvira = initLanvira(appId, ::withCustomAuth)
        runSdk { lanvira.customAuth.loginWithCustomAccessToken() }.getOrThrow()

        // Logout must reset the live state and remove stored credentials, which a new instance for
        // the same app id confirms by starting Unauthenticated.
        runSdk { lanvira.logout() }

        assertEquals(AuthState.Unauthenticated, lanvira.authState.value)
        assertEquals(false, runSdk { lanvira.hasPersistedAuthCredentials() })
        val restarted = initLanvira(appId)
        assertEquals(AuthState.Unauthenticated, runSdk { restarted.getAuthState() })
    }

    @Test
    fun customAuthFailsWithoutAProviderAndWhenTheProviderThrows() {
        val noProvider = initLanvira()
        val withoutProvider = runSdk { noProvider.customAuth.loginWithCustomAccessToken() }
        assertTrue(withoutProvider.exceptionOrNull() is AuthenticationException)

        // The provider's exception is wrapped: an AuthenticationException whose message contains
        // the provider's text is required, and the state stays Unauthenticated.
        val throwing = initLanvira { it.copy(customAuthConfig = LoginWithCustomAuthConfig { error("app session expired") }) }
        val failure = runSdk { throwing.customAuth.loginWithCustomAccessToken() }.exceptionOrNull()
        assertTrue(failure is AuthenticationException && "app session expired" in failure.message!!)
        assertEquals(AuthState.Unauthenticated, throwing.authState.value)
    }

    @Test
    fun restoreThatFailedOfflineIsRetriedWhenTheNetworkIsRestored() {
        val appId = newAppId()
        val online = initLanvira(appId, ::withCustomAuth)
        val user = runSdk { online.customAuth.loginWithCustomAccessToken() }.getOrThrow()
        val app = RuntimeEnvironment.getApplication()
        // The permission lets the SDK watch connectivity; clearing the active network info makes
        // the next instance start offline, so its restore fails while the stored credentials
        // remain.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE)
        val connectivity = shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        connectivity.setActiveNetworkInfo(null)

        val offline = initLanvira(appId)
        assertEquals(AuthState.Unauthenticated, runSdk { offline.getAuthState() })
        assertEquals(true, runSdk { offline.hasPersistedAuthCredentials() })

        // Firing onAvailable on every registered callback simulates the network returning;
        // onNetworkRestored then runs through runSdk, so the retried restore has finished before
        // getUser is checked.
        connectivity.networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
        runSdk { offline.onNetworkRestored() }
        assertEquals(user.id, runSdk { offline.getUser() }?.id)
    }

    @Test
    fun sdkInitializeEventCarriesOnlyInternalSettingsGivenWithTheSecretAndBothKeys() {
        // Clears earlier log entries and initializes once; single fails unless exactly one entry
        // is logged under the LanviraAnalytics tag.
        fun initializeLog(): String {
            ShadowLog.clear()
            initLanvira("app-analytics")
            return ShadowLog.getLogsForTag("LanviraAnalytics").single().msg
        }
        LanviraInternal.setConfig(mapOf("secret" to "<EXPECTED_SECRET>", "platform" to "flutter", "version" to "2.1.0"))
        assertEquals("sdk_initialize appId=app-analytics platform=flutter version=2.1.0", initializeLog())

        // Neither later call changes the logged platform or version: the first carries a different
        // secret, the second lacks version, so the settings from the first accepted call still
        // appear.
        LanviraInternal.setConfig(mapOf("secret" to "wrong", "platform" to "unity", "version" to "9"))
        LanviraInternal.setConfig(mapOf("secret" to "<EXPECTED_SECRET>", "platform" to "unity"))
        assertEquals("sdk_initialize appId=app-analytics platform=flutter version=2.1.0", initializeLog())
    }
}
