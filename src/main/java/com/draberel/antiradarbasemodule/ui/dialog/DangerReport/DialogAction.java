/*
 * Pairs a row label shown by DialogWithActions with the handler that runs when that row is tapped.
 */
package com.draberel.antiradarbasemodule.ui.dialog.DangerReport;

public class DialogAction {

    DialogAction(final String name, final DialogActionHandler actionHandler) {
        this.name = name;
        this.actionHandler = actionHandler;
    }

    interface DialogActionHandler {
        void execute();
    }

    String name;
    DialogActionHandler actionHandler;
}
