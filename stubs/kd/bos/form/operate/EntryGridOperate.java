/* Stand-in for the platform host: an operation on an entry grid of a form; the grid's key is the operation parameter "entryKey". */
package kd.bos.form.operate;

public class EntryGridOperate extends DefaultDynamicFormOperate {

    public String getEntryKey() {
        return (String)getParameter().get("entryKey");
    }

    public String getPageId() {
        return getView().getPageId();
    }
}
