package com.draberel.antiradarbasemodule.logic.common;

/**
 * EventBus event of LoadService: 1 trips loaded, 2 trips failed, 3 danger base loaded,
 * 4 danger base failed.
 */
public class MessageEvent {

    private final int code;

    public MessageEvent(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
