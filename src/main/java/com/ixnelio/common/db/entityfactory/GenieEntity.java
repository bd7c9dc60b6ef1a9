package com.ixnelio.common.db.entityfactory;

public enum GenieEntity {
    ARTICLE("articles"),
    VISITORGROUP("visitorgroups"),
    VISITORSURVEYS("visitorsurveys"),
    APPREF("apprefs");

    private final String mEntityName;

    GenieEntity(final String entityName) {
        mEntityName = entityName;
    }

    public String getEntityName() {
        return mEntityName;
    }
}
