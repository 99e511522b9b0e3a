// Stand-in for the missing core library (io.lanvira.logging): only what the SDK calls.
package io.lanvira.logging

enum class LanviraLogLevel { NONE, VERBOSE }
