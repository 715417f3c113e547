/*
 * Counts pending tasks: enter adds one, and leave subtracts one and runs the notify block each
 * time the count returns to zero.
 */
package com.draberel.antiradarbasemodule.logic.common;

public class DispatchGroup
{
    public interface DispatchGroupNotify
    {
        void onNotify();
    }


    private int counter = 0;
    private DispatchGroupNotify notifyBlock;


    public void setNotifyBlock(DispatchGroupNotify notifyBlock) {
        this.notifyBlock = notifyBlock;
    }


    public void enter() {
        counter++;
    }

    public void leave() {
        counter--;
        if (counter == 0) {
            // The notify block must be set before the count first returns to zero.
            this.notifyBlock.onNotify();
        }
    }
}
