package kd.bos.entity.datamodel.events;

import java.util.EventObject;

/**
 * Stand-in for the host platform's bill imported event; the model holds the imported bill.
 */
public class ImportDataEventArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    /**
     * @param source the view
     */
    public ImportDataEventArgs(Object source) {
        super(source);
    }
}
