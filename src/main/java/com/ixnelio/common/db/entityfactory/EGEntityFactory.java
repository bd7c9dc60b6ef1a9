package com.ixnelio.common.db.entityfactory;

public class EGEntityFactory {

    public EGEntity createSyncableInstance(final GenieEntity entity) {
        return new EGEntity(entity.getEntityName());
    }
}
