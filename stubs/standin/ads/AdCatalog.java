// Stand-in support shared by the ad network SDK stand-ins (AppLovin, AdColony, Vungle), whose real
// SDKs can't be had here: the catalog of ad unit, zone and placement ids that can fill. It is read
// once from the class path file adnetworks/ad_units.json, which maps each id to
// {"ecpm": <double>, "network": "<name>"} and, for an AdColony zone or Vungle placement that pays a
// reward, "rewarded": true. An id that is not in it gets no fill.
package standin.ads;

import android.util.Log;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public final class AdCatalog {
    public static final String RESOURCE = "adnetworks/ad_units.json";
    private static final String TAG = "StandInAds";

    private static Map<String, Entry> entries;

    public static final class Entry {
        public final String id;
        public final double ecpm;
        public final String network;
        public final boolean rewarded;

        Entry(String id, double ecpm, String network, boolean rewarded) {
            this.id = id;
            this.ecpm = ecpm;
            this.network = network;
            this.rewarded = rewarded;
        }

        /** Revenue of one impression in USD: the eCPM is per thousand impressions. */
        public double revenuePerImpression() {
            return ecpm / 1000.0;
        }
    }

    private AdCatalog() {
    }

    /** The entry of an ad unit, zone or placement id, or null when it has no fill. */
    public static Entry find(String id) {
        if (id == null) return null;
        return load().get(id);
    }

    public static Collection<Entry> entries() {
        return load().values();
    }

    private static synchronized Map<String, Entry> load() {
        if (entries != null) return entries;
        Map<String, Entry> map = new LinkedHashMap<>();
        try (InputStream in = AdCatalog.class.getClassLoader().getResourceAsStream(RESOURCE)) {
            if (in == null) {
                Log.w(TAG, RESOURCE + " is not on the class path: every ad load gets no fill");
            } else {
                JSONObject json = new JSONObject(readAll(in));
                Iterator<String> keys = json.keys();
                while (keys.hasNext()) {
                    String id = keys.next();
                    JSONObject unit = json.getJSONObject(id);
                    map.put(id, new Entry(id, unit.getDouble("ecpm"), unit.getString("network"),
                            unit.optBoolean("rewarded", false)));
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "can't read " + RESOURCE + ": " + e);
        }
        entries = Collections.unmodifiableMap(map);
        return entries;
    }

    private static String readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
