package io.lanvira.sdk.di

/**
 * A marker interface for runtime bindings provided directly in
 * `LanviraCoreComponent`.
 */
internal interface LanviraCoreBindings
