// Part of the stand-in for the system's network usage service under Robolectric (see
// ShadowNetworkStatsManager): Robolectric publishes no "netstats" binder, so getSystemService
// returns no NetworkStatsManager. This shadow of the initializer that registers that service
// publishes an inert INetworkStatsService first; the manager's queries are answered by
// ShadowNetworkStatsManager, never by this binder. Registered for every run in
// src/test/resources/robolectric.properties.
package com.renrivio.vpn.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Context;
import android.net.ConnectivityFrameworkInitializerTiramisu;
import android.net.INetworkStatsService;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

@Implements(value = ConnectivityFrameworkInitializerTiramisu.class, isInAndroidSdk = false)
public class ShadowConnectivityFrameworkInitializerTiramisu {

    @Implementation
    protected static void registerServiceWrappers() {
        // Every call on this binder returns null, 0 or false, unlike the system's netstats
        // service.
        ShadowServiceManager.addBinderService(
                Context.NETWORK_STATS_SERVICE,
                INetworkStatsService.class,
                ReflectionHelpers.createNullProxy(INetworkStatsService.class));
        reflector(InitializerReflector.class).registerServiceWrappers();
    }

    @ForType(ConnectivityFrameworkInitializerTiramisu.class)
    interface InitializerReflector {
        @Static
        @Direct
        void registerServiceWrappers();
    }
}
