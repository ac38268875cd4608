package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

/**
 * Stand-in for the host platform's serializer, handing on to fastjson.
 */
public final class SerializationUtils {

    private SerializationUtils() {
    }

    /**
     * @param value any bean, list or map
     * @return its JSON text
     */
    public static String toJsonString(Object value) {
        return JSON.toJSONString(value);
    }
}
