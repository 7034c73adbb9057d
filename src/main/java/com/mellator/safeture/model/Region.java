package com.mellator.safeture.model;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.util.ArrayList;

/**
 * The regions (countries) from the server's region info, kept in memory and read lazily from the
 * regioninfo.json file that the ServerHelper writes.
 */
public class Region {

    private static final String REGION_INFO_FILE = "regioninfo.json";
    private static Region instance;

    private final Context context;
    private JSONObject regionInfo;

    private Region(Context context) {
        this.context = context;
    }

    /**
     * The one Region of the running application.
     */
    public static synchronized Region getInstance(Context context) {
        if (instance == null) {
            instance = new Region(context.getApplicationContext());
        }
        return instance;
    }

    private synchronized JSONArray regions() {
        if (regionInfo == null) {
            try {
                FileInputStream fis = context.openFileInput(REGION_INFO_FILE);
                byte[] data = new byte[fis.available()];
                fis.read(data);
                fis.close();
                regionInfo = new JSONObject(new String(data, "UTF-8"));
            } catch (Exception e) {
                return null;
            }
        }
        return regionInfo.optJSONArray("regions");
    }

    public boolean hasRegionData() {
        JSONArray regions = regions();
        return regions != null && regions.length() > 0;
    }

    public ArrayList<JSONObject> getRegions() {
        ArrayList<JSONObject> list = new ArrayList<JSONObject>();
        JSONArray regions = regions();
        for (int i = 0; regions != null && i < regions.length(); i++) {
            list.add(regions.optJSONObject(i));
        }
        return list;
    }

    /**
     * The region with the given ISO 3166 code, in any case; an empty object when there is none.
     */
    public JSONObject getRegionByISO(String isoCode) {
        for (JSONObject region : getRegions()) {
            if (region.optString("isoCode2").equalsIgnoreCase(isoCode)) {
                return region;
            }
        }
        return new JSONObject();
    }

    public String getRegionNameByISO(String isoCode) {
        return getRegionByISO(isoCode).optString("Description", null);
    }

    /**
     * Drops the data in memory; the next use reads the stored file again.
     */
    public synchronized void invalidateData() {
        regionInfo = null;
    }

    public synchronized void invalidateData(JSONObject regionInfo) {
        this.regionInfo = regionInfo;
    }
}
