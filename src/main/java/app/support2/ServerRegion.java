/*
 * Two server regions. getServerUrl returns the URL stored for a region in zoneUrls, or a fixed
 * default URL when the region is not stored.
 */
package app.support2;

import maps.ValueMap;

public enum ServerRegion {
    US,
    EU;

    public static final ValueMap zoneCache = new ValueMap(0);
    public static final ValueMap zoneUrls = new ValueMap(1);

    public static String getServerUrl(ServerRegion region) {
        String value = "";
        if (zoneUrls.containsKey(region)) {
            // The stored value is cast to String, so anything else put into zoneUrls would throw
            // ClassCastException here.
            value = (String) zoneUrls.get(region);
        } else {
            value = "https://regionconfig.amplitude.com/";
        }
        return value;
    }
}
