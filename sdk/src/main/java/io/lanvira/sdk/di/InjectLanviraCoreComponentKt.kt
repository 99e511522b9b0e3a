@file:JvmName("InjectLanviraCoreComponentKt")

package io.lanvira.sdk.di

import io.lanvira.di.KmpAppComponent
import io.lanvira.network.LanviraEnvironment
import io.lanvira.network.LanviraInternalSettings
import kotlin.reflect.KClass

/**
 * Creates an instance of [LanviraCoreComponent] from its [KClass] reference,
 * backed by the generated `InjectLanviraCoreComponent`.
 */
internal fun KClass<LanviraCoreComponent>.create(
    kmpComponent: KmpAppComponent,
    lanviraEnvironment: LanviraEnvironment,
    lanviraInternalSettings: LanviraInternalSettings?,
): LanviraCoreComponent {
    // Each call returns a new instance and nothing is cached here; a null lanviraInternalSettings is
    // passed through as is.
    return InjectLanviraCoreComponent(kmpComponent, lanviraEnvironment, lanviraInternalSettings)
}
