package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the host platform's page cache: text values kept per form between requests.
 */
public class PageCache {

    private final Map<String, String> values = new HashMap<>();

    public String get(String key) {
        return values.get(key);
    }

    public void put(String key, String value) {
        values.put(key, value);
    }
}
