/* Stand-in for the platform host: one page of an entry's rows as the grid sends them: rows, data index, number formats. */
package kd.bos.form.control;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class EntryData {

    private final String key;
    private final int startIndex;
    private final int endIndex;
    private final int pageRows;
    private final DynamicObject[] dataEntitys;
    private final Map<String, Object> data;
    private final Map<String, Object> fmtInfo;

    public EntryData(String key, int startIndex, int endIndex, int pageRows, DynamicObject[] dataEntitys,
        Map<String, Object> data, Map<String, Object> fmtInfo) {
        this.key = key;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.pageRows = pageRows;
        this.dataEntitys = dataEntitys;
        this.data = data;
        this.fmtInfo = fmtInfo;
    }

    public String getKey() {
        return key;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getEndIndex() {
        return endIndex;
    }

    public int getPageRows() {
        return pageRows;
    }

    public DynamicObject[] getDataEntitys() {
        return dataEntitys;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public Map<String, Object> getFmtInfo() {
        return fmtInfo;
    }
}
