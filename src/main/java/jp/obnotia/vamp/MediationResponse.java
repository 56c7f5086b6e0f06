package jp.obnotia.vamp;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The mediation server's answer: an object with an "adnetworks" array, each element holding
 * "name", "id", "weight" and an optional "config" object, in the order they are to be tried.
 */
final class MediationResponse {
    private final boolean invalid;
    private final List<AdNetworkEntry> adNetworks = new ArrayList<>();

    MediationResponse(JSONObject response) {
        JSONArray array = response != null ? response.optJSONArray("adnetworks") : null;
        invalid = array == null;
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                if (item == null || item.optString("name").isEmpty()) {
                    continue;
                }
                adNetworks.add(new AdNetworkEntry(item.optString("name"), item.optString("id"),
                        item.optInt("weight"), item.optJSONObject("config")));
            }
        }
    }

    boolean isInvalid() {
        return invalid;
    }

    boolean isNoAd() {
        return adNetworks.isEmpty();
    }

    List<AdNetworkEntry> getAdNetworks() {
        return adNetworks;
    }
}
