/* Stand-in for the platform host: the designer metadata of one entity (the header, an entry or a sub-entry) with its fields. */
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

public class Entity<T, U> extends EntityItem<T> {

    private final List<EntityItem<?>> items = new ArrayList<>();

    public List<EntityItem<?>> getItems() {
        return items;
    }
}
