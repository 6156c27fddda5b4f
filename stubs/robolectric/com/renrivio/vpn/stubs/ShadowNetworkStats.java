// Part of the stand-in for the system's network usage service under Robolectric (see
// ShadowNetworkStatsManager): a shadow of android.app.usage.NetworkStats, registered for every run
// in src/test/resources/robolectric.properties. It walks the buckets ShadowNetworkStatsManager
// hands it instead of a session with the system service.
package com.renrivio.vpn.stubs;

import android.app.usage.NetworkStats;
import android.content.Context;
import android.net.INetworkStatsService;
import android.net.NetworkTemplate;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

@Implements(NetworkStats.class)
public class ShadowNetworkStats {

    private List<NetworkStats.Bucket> buckets = new ArrayList<>();
    private int next;
    private boolean closed;

    /** The real constructor opens a session with the system service; this one opens nothing. */
    @Implementation
    protected void __constructor__(
            Context context, NetworkTemplate template, int flags, long startTimestamp,
            long endTimestamp, INetworkStatsService statsService) {
    }

    void setBuckets(List<NetworkStats.Bucket> buckets) {
        this.buckets = new ArrayList<>(buckets);
        this.next = 0;
    }

    @Implementation
    protected boolean hasNextBucket() {
        return !closed && next < buckets.size();
    }

    /** Copies the next bucket into bucketOut, as the real class fills the caller's bucket. */
    @Implementation
    protected boolean getNextBucket(NetworkStats.Bucket bucketOut) {
        if (bucketOut == null || !hasNextBucket()) {
            return false;
        }
        NetworkStats.Bucket b = buckets.get(next++);
        for (String field : new String[] {"mUid", "mTag", "mState", "mDefaultNetworkStatus",
                "mMetered", "mRoaming", "mBeginTimeStamp", "mEndTimeStamp", "mRxBytes",
                "mRxPackets", "mTxBytes", "mTxPackets"}) {
            ReflectionHelpers.setField(bucketOut, field, ReflectionHelpers.getField(b, field));
        }
        return true;
    }

    @Implementation
    protected void close() {
        closed = true;
    }

    /** The real finalizer checks a close guard that the skipped constructor never set. */
    @Implementation
    protected void finalize() {
    }
}
