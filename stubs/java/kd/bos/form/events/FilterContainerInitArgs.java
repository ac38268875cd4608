package kd.bos.form.events;

import java.util.List;

import kd.bos.filter.FilterColumn;

/**
 * Stand-in for the host platform's list filter initialisation event.
 */
public class FilterContainerInitArgs {

    private final List<FilterColumn> commonFilterColumns;

    /**
     * @param commonFilterColumns the list's common filter columns
     */
    public FilterContainerInitArgs(List<FilterColumn> commonFilterColumns) {
        this.commonFilterColumns = commonFilterColumns;
    }

    public List<FilterColumn> getCommonFilterColumns() {
        return commonFilterColumns;
    }
}
