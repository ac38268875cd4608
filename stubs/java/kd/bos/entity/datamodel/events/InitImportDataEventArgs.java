package kd.bos.entity.datamodel.events;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the host platform's import start event: the source data of the bills, as JSON
 * objects with entries as arrays, which plug-ins may change before the bills are built.
 */
public class InitImportDataEventArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    private final transient List<Map<String, Object>> sourceDataList;

    /**
     * @param source the view
     * @param sourceDataList the bills' source data
     */
    public InitImportDataEventArgs(Object source, List<Map<String, Object>> sourceDataList) {
        super(source);
        this.sourceDataList = sourceDataList;
    }

    public List<Map<String, Object>> getSourceDataList() {
        return sourceDataList;
    }
}
