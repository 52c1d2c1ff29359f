package com.evlalio.bluetooth;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

/**
 * Reads the text typed into a dialog's field when its button is clicked and routes it by mode. The
 * text is stored as text or as alternative text, sent as a key, set as an option value, or passed
 * with three fixed codes to a numeric choice dialog.
 */
class DialogInputListener implements DialogInterface.OnClickListener {

    private final EditText editText;
    private final int mode;
    private final Context context;
    final BluetoothManager manager;

    DialogInputListener(BluetoothManager manager, EditText editText, int mode, Context context) {
        this.manager = manager;
        this.editText = editText;
        this.mode = mode;
        this.context = context;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String txt = this.editText.getText().toString();
        // Empty input returns before dialog.cancel() and sends nothing; this also keeps charAt(0)
        // below from failing.
        if (txt == null || "".equals(txt)) {
            return;
        }

        switch (this.mode) {
            case 0:
                this.manager.setTextValue(txt);
                break;
            case 1:
                this.manager.setAltTextValue(txt);
                break;
            case 2:
                int choices[] = new int[] {
                        52, 53, 54
                };
                BluetoothManager.showNumericChoice(this.manager, context, txt, choices, this.mode);
                break;
            case 3:
                int choices2[] = new int[] {
                        55, 56, 57
                };
                BluetoothManager.showNumericChoice(this.manager, context, txt, choices2, this.mode);
                break;
            case 4:
                // Only the first typed character is used; the rest of the text is ignored.
                this.manager.sendKeyChar(txt.charAt(0));
                break;
            case 5:
                this.manager.setOptionValue(txt.charAt(0));
                break;
            default:
                break;
        }

        dialog.cancel();
    }

};
