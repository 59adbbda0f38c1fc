/* Stand-in for the platform host: a list column whose text is made from a template of fields. */
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

public class DynamicTextListColumn extends ListColumn {

    private final List<ListFieldMeta> listFieldMetas = new ArrayList<>();

    public List<ListFieldMeta> getListFieldMetas() {
        return listFieldMetas;
    }
}
