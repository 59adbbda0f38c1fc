/*
 * Stand-in for the platform host: the grid of an entry of a bill view. Its columns are the entry's
 * field edits; it sends rows as the client gets them (element 0 the row's absolute index, then one
 * value per column at its data index: a referenced row as [number, name, id], a date as text, other values as stored),
 * keeps the user's selection (absolute row indexes), the page shown and the focus row (the model's current
 * row of the entry, whose sub-entry rows the sub-entry grids show), and tells the client its layout.
 */
package kd.bos.form.control;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.NumberFormatProvider;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.datamodel.FmtField;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.BindingContext;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.FieldEdit;

public class EntryGrid extends AbstractGrid {

    private final List<FieldEdit> fieldEdits = new ArrayList<>();

    public IDataModel getModel() {
        return getView().getModel();
    }

    public List<FieldEdit> getFieldEdits() {
        return fieldEdits;
    }

    public void addFieldEdit(FieldEdit edit) {
        fieldEdits.add(edit);
    }

    public int[] getSelectRows() {
        return getEntryState().getSelectedRows();
    }

    /** The user selects rows by absolute index; the grid then shows the page of the first. */
    public void selectRows(int... rows) {
        int[] sorted = rows.clone();
        Arrays.sort(sorted);
        getEntryState().setSelectedRows(sorted);
        getEntryState().setCurrentPageIndex(sorted.length == 0 ? 1 : sorted[0] / getPageRow() + 1);
    }

    /** Rows per page shown: the model's entry page size. */
    public int getPageRow() {
        return getModel().getEntryPageSize();
    }

    /** Where each column's value is in a row; 0 holds the row index. */
    public Map<String, Integer> getDataIndex() {
        Map<String, Integer> index = new LinkedHashMap<>();
        for (FieldEdit edit : fieldEdits) {
            index.put(edit.getKey(), index.size() + 1);
        }
        return index;
    }

    public List<Object> getRowBindValue(BindingContext ctx) {
        List<Object> row = new ArrayList<>();
        row.add(ctx.getRowIndex());
        for (FieldEdit edit : fieldEdits) {
            Object value = ctx.getDataEntity().get(edit.getFieldKey());
            if (value instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject)value;
                BasedataEntityType type = (BasedataEntityType)ref.getDynamicObjectType();
                value = new Object[] {ref.get(type.getNumberProperty()), ref.get(type.getNameProperty()), ref.getPkValue()};
            } else if (value instanceof Date) {
                value = new SimpleDateFormat(edit.getProperty() instanceof DateProp ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss")
                    .format((Date)value);
            }
            row.add(value);
        }
        return row;
    }

    /** Rows startIndex (inclusive) to endIndex (exclusive) of the entry, as the grid sends them. */
    public EntryData getEntryData(int rowCount, int startIndex, int endIndex, int pageIndex, int pageRows,
        int batchIndex, Boolean forExport) {
        DynamicObjectCollection all = entryRows();
        List<DynamicObject> page = all.subList(Math.min(startIndex, all.size()), Math.min(endIndex, all.size()));
        List<Object> rows = new ArrayList<>();
        for (int i = 0; i < page.size(); i++) {
            rows.add(getRowBindValue(new BindingContext(all.getDynamicObjectType(), page.get(i), startIndex + i, null)));
        }
        Map<String, Object> data = new HashMap<>();
        data.put("rows", rows);
        data.put("pagerows", pageRows);
        data.put("dataindex", getDataIndex());
        List<FmtField> fmtFields = new ArrayList<>();
        for (FieldEdit edit : fieldEdits) {
            if (edit instanceof DecimalEdit) {
                fmtFields.add(new FmtField(edit.getProperty(), edit.getKey(), null));
            }
        }
        NumberFormatProvider formats = new NumberFormatProvider(fmtFields,
            new DynamicObjectCollection(all.getDynamicObjectType(), all.getParent(), page), getModel().getDataEntity(),
            startIndex);
        Map<String, Object> fmtInfo = new HashMap<>();
        fmtInfo.put("colfmt", formats.getColfmt());
        fmtInfo.put("currencyfmt", formats.getCurrencyfmt());
        fmtInfo.put("unitfmt", formats.getUnitfmt());
        fmtInfo.put("timezonefmt", formats.getTimeZoneFmt());
        return new EntryData(getKey(), startIndex, endIndex, pageRows, page.toArray(new DynamicObject[0]), data, fmtInfo);
    }

    /** The layout the client reports: visible columns in order ("seq" first), captions, widths. */
    public JSONObject getGridInfo() {
        JSONArray cs = new JSONArray();
        JSONArray cwg = new JSONArray();
        JSONObject cw = new JSONObject();
        cs.add("seq");
        cwg.add(new JSONObject().fluentPut("colId", "seq").fluentPut("name", "序号"));
        for (FieldEdit edit : fieldEdits) {
            if (edit.isVisible()) {
                cs.add(edit.getKey());
            }
            cwg.add(new JSONObject().fluentPut("colId", edit.getKey())
                .fluentPut("name", edit.getProperty().getDisplayName().getLocaleValue()));
            cw.put(edit.getKey(), 100);
        }
        return new JSONObject().fluentPut("cs", cs).fluentPut("cwg", cwg).fluentPut("cw", cw);
    }

    private final GridState entryState = new GridState() {
        @Override
        public void setFocusRow(int focusRow) {
            super.setFocusRow(focusRow);
            getModel().setEntryCurrentRowIndex(getKey(), focusRow);
        }
    };

    @Override
    public GridState getEntryState() {
        return entryState;
    }

    public String getEntryKey() {
        return getKey();
    }

    /** All rows of the entry. */
    protected DynamicObjectCollection entryRows() {
        return getModel().getDataEntity().getDynamicObjectCollection(getKey());
    }
}
