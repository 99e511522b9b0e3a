// Stand-in for the missing core library: the SDK exposes this login type and calls none of its members.
package io.lanvira.auth.sms

class LoginWithSms internal constructor()
