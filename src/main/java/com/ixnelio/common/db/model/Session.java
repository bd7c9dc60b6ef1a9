package com.ixnelio.common.db.model;

public class Session {

    public static class Properties {
        public static final Property Location = new Property("location");
    }

    public static class Property {
        public final String columnName;

        Property(final String columnName) {
            this.columnName = columnName;
        }
    }
}
