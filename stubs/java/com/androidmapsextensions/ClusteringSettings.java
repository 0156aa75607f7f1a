// Stand-in for android-maps-extensions' ClusteringSettings: markers of one cluster group that fall
// in one grid cell of clusterSize dp at the current zoom form a cluster.
package com.androidmapsextensions;

public class ClusteringSettings {

    /**
     * Left unset, this is 0 and nothing clusters, unlike the library's default size.
     */
    double clusterSize_;
    ClusterOptionsProvider clusterOptionsProvider_;

    /** The stand-in map clusters markers as they are added in any case. */
    public ClusteringSettings addMarkersDynamically(boolean addMarkersDynamically) {
        return this;
    }

    public ClusteringSettings clusterSize(double clusterSize) {
        clusterSize_ = clusterSize;
        return this;
    }

    public ClusteringSettings clusterOptionsProvider(ClusterOptionsProvider provider) {
        clusterOptionsProvider_ = provider;
        return this;
    }
}
