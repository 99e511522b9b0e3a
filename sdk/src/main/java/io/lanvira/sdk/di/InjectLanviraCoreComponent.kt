/*
 * Concrete subclass of the abstract LanviraCoreComponent that adds no members and just forwards
 * its three constructor arguments to the superclass.
 */
package io.lanvira.sdk.di

import io.lanvira.di.KmpAppComponent
import io.lanvira.network.LanviraEnvironment
import io.lanvira.network.LanviraInternalSettings

internal class InjectLanviraCoreComponent(
    kmpComponent: KmpAppComponent,
    lanviraEnvironment: LanviraEnvironment,
    lanviraInternalSettings: LanviraInternalSettings?,
) : LanviraCoreComponent(kmpComponent, lanviraEnvironment, lanviraInternalSettings)
