package kd.bos.mvc.form;

import java.math.BigDecimal;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.orm.DataStore;

/**
 * Stand-in for the host platform's data model of a bill or form. A field belongs to the header
 * or to the entry whose type holds it; an entry field read or set without a row uses the entry's
 * focused row, the first row selected in its grid. setValue tells the plug-ins of a change, and
 * new rows get an id and seq and are told to the plug-ins too.
 */
public class DataModel implements IBillModel {

    private static final String ID = "id";

    private static final String SEQ = "seq";

    private static final Set<String> ROW_KEYS = Set.of(ID, SEQ, "pid");

    private final FormView view;

    private DynamicObject dataEntity;

    private int initDepth;

    DataModel(FormView view, DynamicObject dataEntity) {
        this.view = view;
        this.dataEntity = dataEntity;
    }

    /**
     * @param dataEntity the bill the form now shows
     */
    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    @Override
    public Object getValue(String name) {
        String entry = entryOf(name, false);
        return entry == null ? dataEntity.get(name) : getValue(name, -1);
    }

    @Override
    public Object getValue(String name, int rowIndex) {
        String entry = entryOf(name, true);
        DynamicObject target = entry == null ? dataEntity : row(entry, rowIndex);
        return target == null ? null : target.get(name);
    }

    @Override
    public void setValue(String name, Object value) {
        String entry = entryOf(name, false);
        set(entry, entry == null ? dataEntity : row(entry, -1), name, value);
    }

    @Override
    public void setValue(String name, Object value, int rowIndex) {
        String entry = entryOf(name, true);
        set(entry, entry == null ? dataEntity : row(entry, rowIndex), name, value);
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int rowIndex) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return rowIndex >= 0 && rowIndex < rows.size() ? rows.get(rowIndex) : null;
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public void deleteEntryRow(String entryKey, int rowIndex) {
        getEntryEntity(entryKey).remove(rowIndex);
        renumber(entryKey);
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int rowCount) {
        int[] indexes = new int[rowCount];
        for (int i = 0; i < rowCount; i++) {
            indexes[i] = insertEntryRow(entryKey, getEntryRowCount(entryKey), null);
        }
        return indexes;
    }

    /**
     * Inserts a row with a new id and tells the plug-ins.
     *
     * @param entryKey entry key
     * @param index where the row goes
     * @param parentId the parent row's id for a child row of a tree entry, or null
     * @return the row's index
     */
    public int insertEntryRow(String entryKey, int index, Object parentId) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        DynamicObject row = rows.addNew();
        rows.remove(rows.size() - 1);
        rows.add(index, row);
        row.set(ID, DataStore.current().newId());
        if (parentId != null) {
            row.set("pid", parentId);
        }
        renumber(entryKey);
        AfterAddRowEventArgs args = new AfterAddRowEventArgs(dataEntity.getDataEntityType().findProperty(entryKey),
            new RowDataEntity[]{new RowDataEntity(index, row)});
        view.fire(plugin -> plugin.afterAddRow(args));
        return index;
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        initDepth--;
    }

    @Override
    public void setDataChanged(boolean dataChanged) {
        dataEntity.setDataChanged(dataChanged);
    }

    /**
     * @return whether a value was set since the bill was loaded, saved or marked unchanged
     */
    public boolean getDataChanged() {
        return dataEntity.isDataChanged();
    }

    @Override
    public void clearNoDataRow() {
        for (EntryProp entry : dataEntity.getDataEntityType().getEntries()) {
            getEntryEntity(entry.getName()).removeIf(DataModel::hasNoData);
            renumber(entry.getName());
        }
    }

    @Override
    public void forceClearNoDataRow() {
        clearNoDataRow();
    }

    /**
     * @param name field key
     * @return the field of the header or of an entry, or null
     */
    public FieldProp findField(String name) {
        String entry = entryOf(name, false);
        EntityType type = entry == null ? dataEntity.getDataEntityType()
            : ((EntryProp) dataEntity.getDataEntityType().findProperty(entry)).getItemType();
        IDataEntityProperty property = type.findProperty(name);
        return property instanceof FieldProp ? (FieldProp) property : null;
    }

    private void set(String entry, DynamicObject target, String name, Object value) {
        if (target == null) {
            return;
        }
        Object oldValue = target.get(name);
        target.set(name, value);
        Object newValue = target.get(name);
        if (initDepth == 0 && !same(oldValue, newValue)) {
            int rowIndex = entry == null ? -1 : getEntryEntity(entry).indexOf(target);
            PropertyChangedArgs args = new PropertyChangedArgs(target.getDataEntityType().findProperty(name),
                new ChangeData[]{new ChangeData(target, rowIndex, oldValue, newValue)});
            view.fire(plugin -> plugin.propertyChanged(args));
        }
    }

    private DynamicObject row(String entry, int rowIndex) {
        return getEntryRowEntity(entry, rowIndex < 0 ? view.focusRow(entry) : rowIndex);
    }

    /**
     * A field read without a row is the header's when the header holds it; one read on a row is
     * an entry's when an entry holds it. A field nothing holds yet goes to the header without a row
     * and to the first entry with one.
     */
    private String entryOf(String name, boolean onRow) {
        EntityType type = dataEntity.getDataEntityType();
        boolean inHeader = type.findProperty(name) instanceof FieldProp;
        String first = null;
        for (EntryProp entry : type.getEntries()) {
            first = first == null ? entry.getName() : first;
            if (entry.getItemType().findProperty(name) != null && (onRow || !inHeader)) {
                return entry.getName();
            }
        }
        return onRow && !inHeader ? first : null;
    }

    private void renumber(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).getLong(SEQ) != i + 1) {
                rows.get(i).set(SEQ, (long) i + 1);
            }
        }
    }

    private static boolean hasNoData(DynamicObject row) {
        for (String key : row.keys()) {
            Object value = row.getRaw(key);
            if (!ROW_KEYS.contains(key) && value != null && !"".equals(value)) {
                return false;
            }
        }
        return true;
    }

    private static boolean same(Object oldValue, Object newValue) {
        if (oldValue instanceof DynamicObject && newValue instanceof DynamicObject) {
            return Objects.equals(((DynamicObject) oldValue).getPkValue(), ((DynamicObject) newValue).getPkValue());
        }
        if (oldValue instanceof BigDecimal && newValue instanceof BigDecimal) {
            return ((BigDecimal) oldValue).compareTo((BigDecimal) newValue) == 0;
        }
        return Objects.equals(oldValue, newValue);
    }
}
