package kd.bos.form.control.events;

import java.util.EventObject;

/**
 * Stand-in for the host platform's toolbar item click: the item's key and the operation key bound
 * to it ("" when none is).
 */
public class ItemClickEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final String itemKey;

    private final String operationKey;

    /**
     * @param source the toolbar
     * @param itemKey the item clicked
     * @param operationKey the operation key bound to the item
     */
    public ItemClickEvent(Object source, String itemKey, String operationKey) {
        super(source);
        this.itemKey = itemKey;
        this.operationKey = operationKey;
    }

    public String getItemKey() {
        return itemKey;
    }

    public String getOperationKey() {
        return operationKey;
    }
}
