// Stand-in for the system's network usage service (NetworkStatsManager) under Robolectric: a shadow
// of android.app.usage.NetworkStatsManager, registered for every run in
// src/test/resources/robolectric.properties, together with ShadowNetworkStats and
// ShadowConnectivityFrameworkInitializerTiramisu (which makes getSystemService hand one out).
// Robolectric ships no NetworkStatsManager shadow and no "netstats" service. A run puts per-uid
// records in with addStats(); querySummary() answers from them. Records belong to the run's
// Application, so each test starts with none (Robolectric calls no @Resetter of a shadow that is
// only listed in robolectric.properties).
package com.renrivio.vpn.stubs;

import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.net.INetworkStatsService;
import android.net.NetworkTemplate;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(NetworkStatsManager.class)
public class ShadowNetworkStatsManager {

    private static final List<Record> records = new ArrayList<>();
    private static Object recordsOwner;

    /**
     * Records traffic of one uid on one network type (ConnectivityManager.TYPE_WIFI,
     * TYPE_MOBILE, ...) at the given time; a summary whose window holds that time counts it.
     */
    public static synchronized void addStats(
            int networkType, int uid, long rxBytes, long txBytes, long timeMillis) {
        records().add(new Record(networkType, uid, rxBytes, txBytes, timeMillis));
    }

    @Resetter
    public static synchronized void reset() {
        records.clear();
        recordsOwner = null;
    }

    // The records of the current run: a new Application (a new test) starts with an empty list.
    private static List<Record> records() {
        Object app = RuntimeEnvironment.getApplication();
        if (app != recordsOwner) {
            records.clear();
            recordsOwner = app;
        }
        return records;
    }

    /**
     * One bucket per record of this network type in [startTime, endTime), each stamped with the
     * query's window as the system does for a summary. The subscriber id is not matched.
     */
    @Implementation
    protected NetworkStats querySummary(
            int networkType, String subscriberId, long startTime, long endTime) {
        List<NetworkStats.Bucket> buckets = new ArrayList<>();
        synchronized (ShadowNetworkStatsManager.class) {
            for (Record r : records()) {
                if (r.networkType == networkType && r.timeMillis >= startTime && r.timeMillis < endTime) {
                    buckets.add(bucket(r.uid, r.rxBytes, r.txBytes, startTime, endTime));
                }
            }
        }
        NetworkStats stats = ReflectionHelpers.callConstructor(
                NetworkStats.class,
                ClassParameter.from(Context.class, RuntimeEnvironment.getApplication()),
                ClassParameter.from(NetworkTemplate.class, null),
                ClassParameter.from(int.class, 0),
                ClassParameter.from(long.class, startTime),
                ClassParameter.from(long.class, endTime),
                ClassParameter.from(INetworkStatsService.class, null));
        ShadowNetworkStats shadow = Shadow.extract(stats);
        shadow.setBuckets(buckets);
        return stats;
    }

    private static NetworkStats.Bucket bucket(int uid, long rx, long tx, long start, long end) {
        NetworkStats.Bucket b = new NetworkStats.Bucket();
        ReflectionHelpers.setField(b, "mUid", uid);
        ReflectionHelpers.setField(b, "mTag", NetworkStats.Bucket.TAG_NONE);
        ReflectionHelpers.setField(b, "mState", NetworkStats.Bucket.STATE_ALL);
        ReflectionHelpers.setField(b, "mDefaultNetworkStatus", NetworkStats.Bucket.DEFAULT_NETWORK_ALL);
        ReflectionHelpers.setField(b, "mMetered", NetworkStats.Bucket.METERED_ALL);
        ReflectionHelpers.setField(b, "mRoaming", NetworkStats.Bucket.ROAMING_ALL);
        ReflectionHelpers.setField(b, "mBeginTimeStamp", start);
        ReflectionHelpers.setField(b, "mEndTimeStamp", end);
        // Packet counts stay 0 in these buckets, whereas system buckets carry them.
        ReflectionHelpers.setField(b, "mRxBytes", rx);
        ReflectionHelpers.setField(b, "mTxBytes", tx);
        return b;
    }

    private static final class Record {
        final int networkType;
        final int uid;
        final long rxBytes;
        final long txBytes;
        final long timeMillis;

        Record(int networkType, int uid, long rxBytes, long txBytes, long timeMillis) {
            this.networkType = networkType;
            this.uid = uid;
            this.rxBytes = rxBytes;
            this.txBytes = txBytes;
            this.timeMillis = timeMillis;
        }
    }
}
