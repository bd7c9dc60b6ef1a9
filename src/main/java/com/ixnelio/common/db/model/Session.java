package com.ixnelio.common.db.model;

public class Session {

    public enum Properties {
        Location("location");

        public final String columnName;

        Properties(final String columnName) {
            this.columnName = columnName;
        }
    }
}
