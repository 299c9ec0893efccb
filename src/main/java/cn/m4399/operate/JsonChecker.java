/*
 * Checks a JSON object against chained rules: expect requires a key that is present with a given
 * int, and field requires a key that is present. check tests the values first, then the fields,
 * and fails on the first miss or on a null object.
 */
package cn.m4399.operate;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Checks that a JSON object holds the expected values and fields.
 */
public class JsonChecker {
    private final Map<String, Integer> expected = new LinkedHashMap<>();
    private final List<String> fields = new ArrayList<>();

    public JsonChecker expect(int value, String key) {
        // Expecting the same key again replaces its earlier value.
        expected.put(key, value);
        return this;
    }

    public JsonChecker field(String key) {
        fields.add(key);
        return this;
    }

    public boolean check(JSONObject json) {
        if (json == null) {
            return false;
        }
        for (Map.Entry<String, Integer> entry : expected.entrySet()) {
            // has() is needed because optInt gives 0 for a missing key, so expect(0, "code") would
            // otherwise pass on {}; with expect(200, "code"), {"code":500} fails here.
            if (!json.has(entry.getKey()) || json.optInt(entry.getKey()) != entry.getValue()) {
                return false;
            }
        }
        for (String field : fields) {
            if (!json.has(field)) {
                return false;
            }
        }
        return true;
    }
}
