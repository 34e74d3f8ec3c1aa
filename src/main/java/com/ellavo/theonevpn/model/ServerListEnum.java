/*
 * Server list choices, each with a fixed integer id used when saving the selection.
 */
package com.ellavo.theonevpn.model;

public enum ServerListEnum {
    FREE(0),
    PREMIUM(1);

    private final int id;

    ServerListEnum(int id) {
        this.id = id;
    }

    public int getValue() {
        return id;
    }
}
