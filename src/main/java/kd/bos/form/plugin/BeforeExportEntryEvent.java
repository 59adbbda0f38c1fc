/*
 * Event passed before each exported entry row is written, carrying the form view and the row's
 * value list. The list is held by reference, so in-place edits by a listener change the caller's
 * list.
 */
package kd.bos.form.plugin;

import java.util.List;

import kd.bos.form.IFormView;

/**
 * 分录导出行写入前事件：插件可直接修改该行的导出值（按列顺序）
 */
public class BeforeExportEntryEvent {

    private final IFormView view;

    private final List<Object> rowData;

    public BeforeExportEntryEvent(IFormView view, List<Object> rowData) {
        this.view = view;
        this.rowData = rowData;
    }

    /**
     * 分录所在的单据视图
     */
    public IFormView getView() {
        return view;
    }

    /**
     * 本行各列的导出值，修改后写入文件
     */
    public List<Object> getRowData() {
        return rowData;
    }
}
