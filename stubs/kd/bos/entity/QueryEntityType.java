/* Stand-in for the platform host: a query entity joining a main entity with others. */
package kd.bos.entity;

import kd.bos.entity.list.JoinEntity;
import java.util.ArrayList;
import java.util.List;

public class QueryEntityType extends BillEntityType {

    private MainEntityType mainEntityType;
    private final List<MainEntityType> joinEntityTypes = new ArrayList<>();

    public MainEntityType getMainEntityType() {
        return mainEntityType;
    }

    public void setMainEntityType(MainEntityType mainEntityType) {
        this.mainEntityType = mainEntityType;
    }

    public List<MainEntityType> getAllJoinEntityType() {
        return joinEntityTypes;
    }

    private final List<JoinEntity> joinEntitys = new ArrayList<>();

    public List<JoinEntity> getJoinEntitys() {
        return joinEntitys;
    }
}
