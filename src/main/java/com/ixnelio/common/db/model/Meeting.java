package com.ixnelio.common.db.model;

public class Meeting {

    public Long status;
}
