/*
 * Plain Dialog subclass that only passes the given Activity to the Dialog constructor.
 */
package ru.brarovel.bestcook.Dialogs;

import android.app.Activity;
import android.app.Dialog;

public class AccountDialog extends Dialog {

    AccountDialog(Activity act) {
        super(act);
    }

}
