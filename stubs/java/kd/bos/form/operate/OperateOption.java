package kd.bos.form.operate;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the host platform's operation options: text variables handed to an operation.
 */
public class OperateOption {

    private final Map<String, String> variables = new LinkedHashMap<>();

    public void setVariableValue(String name, String value) {
        variables.put(name, value);
    }

    public String getVariableValue(String name) {
        return variables.get(name);
    }

    public String getVariableValue(String name, String defaultValue) {
        return variables.getOrDefault(name, defaultValue);
    }

    @Override
    public String toString() {
        return variables.toString();
    }
}
