package kd.bos.util;

import java.io.IOException;

import com.alibaba.fastjson.JSON;

/**
 * Stand-in for the host platform's JSON utility, handing on to fastjson.
 */
public final class JSONUtils {

    private JSONUtils() {
    }

    /**
     * @param value any bean, list or map
     * @return its JSON text
     * @throws IOException never here; the platform's signature declares it
     */
    public static String toString(Object value) throws IOException {
        return JSON.toJSONString(value);
    }
}
