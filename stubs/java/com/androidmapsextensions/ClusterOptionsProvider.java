// Stand-in for android-maps-extensions' ClusterOptionsProvider: gives the look of each cluster.
package com.androidmapsextensions;

import java.util.List;

public interface ClusterOptionsProvider {
    ClusterOptions getClusterOptions(List<Marker> markers);
}
