package io.lanvira.sdk

import io.lanvira.auth.mfa.MfaConfig
import io.lanvira.auth.server.SignInServer
import io.lanvira.host.WalletPageHooks
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WalletMfaTest {
    private var prompts = 0
    private var answer: suspend () -> String = { CODE }

    // Without migration: a delegation after login would be one more request asking for MFA.
    private fun mfaLogin() = login { it.copy(mfaConfig = MfaConfig { prompts++; answer() }, disableAutomaticMigration = true) }

    @After
    fun resetPage() = WalletPageHooks.reset()

    @Test
    fun enrolledUserIsPromptedOnceAndAgainOnlyAfterLogout() {
        val (lanvira, user) = mfaLogin()
        val wallet = user.newEthereumWallet()
        assertTrue(wallet.personalSign().isSuccess)
        assertEquals(0, prompts)

        SignInServer.enrollMfa(user.id, CODE)
        assertTrue(wallet.personalSign().isSuccess)
        assertTrue(wallet.personalSign().isSuccess)
        assertEquals(1, prompts)

        WalletPageHooks.seen.clear()
        runSdk { lanvira.logout() }
        assertTrue("clear-mfa" in WalletPageHooks.seen)
        val again = runSdk { lanvira.customAuth.loginWithCustomAccessToken() }.getOrThrow()
        assertTrue(again.embeddedEthereumWallets.single().personalSign().isSuccess)
        assertEquals(2, prompts)
    }

    @Test
    fun wrongCodeOrFailingPromptEndsInMfaPromptError() {
        val (_, user) = mfaLogin()
        val wallet = user.newEthereumWallet()
        SignInServer.enrollMfa(user.id, CODE)
        answer = { "000000" }
        assertEquals("mfa_prompt_error", wallet.personalSign().errorType)

        answer = { throw IllegalStateException("Prompt closed") }
        val failed = wallet.personalSign()
        assertEquals("mfa_prompt_error", failed.errorType)
        assertEquals("Prompt closed", failed.exceptionOrNull()?.message)
    }

    private companion object {
        const val CODE = "123456"
    }
}
