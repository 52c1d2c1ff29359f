package com.evlalio.bluetooth;

import android.content.DialogInterface;

/**
 * Handles a tap on a list dialog item and turns it into one manager call chosen by mode. In modes
 * 0 and 1 the tapped position 0 to 2 picks a fixed option or select command. In modes 2, 6, 8 and
 * 10 the position indexes choices and that value is passed on. Modes 3 and 7 do the same, except
 * that position 2 moves the dialog state to 4 or 5. Every tap ends by cancelling the dialog,
 * including modes and positions that send nothing.
 */
class DialogChoiceListener implements DialogInterface.OnClickListener {
    private final int mode;
    private final int[] choices;
    final BluetoothManager manager;

    DialogChoiceListener(BluetoothManager manager, int mode, int[] choices) {
        this.manager = manager;
        this.mode = mode;
        this.choices = choices;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            case 0:
                switch (which) {
                    case 0:
                        this.manager.sendOptionCommand(Commands.cmdOptionN);
                        break;
                    case 1:
                        this.manager.sendOptionCommand(Commands.cmdOptionO);
                        break;
                    case 2:
                        this.manager.sendOptionCommand(Commands.cmdOptionP);
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                switch (which) {
                    case 0:
                        this.manager.sendSelectCommand(Commands.cmdSelectK);
                        break;
                    case 1:
                        this.manager.sendSelectCommand(Commands.cmdSelectL);
                        break;
                    case 2:
                        this.manager.sendSelectCommand(Commands.cmdSelectM);
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                // choices must have an entry at every position the list can return, or this
                // throws; e.g. position 1 of {52, 53, 54} sets 53.
                this.manager.setNumericValue(this.choices[which]);
                break;
            case 3:
                if (which == 2) {
                    this.manager.setDialogState(4);
                } else {
                    // The stored int is cast to a char and sent as a key.
                    this.manager.sendKeyChar((char)this.choices[which]);
                }
                break;
            case 6:
                this.manager.setCharValue(this.choices[which]);
                break;
            case 7:
                if (which == 2) {
                    this.manager.setDialogState(5);
                } else {
                    this.manager.setOptionValue(this.choices[which]);
                }
                break;
            case 8:
                this.manager.setOptionIndex(this.choices[which]);
                break;
            case 10:
                this.manager.setSelectIndex(this.choices[which]);
                break;
        }

        dialog.cancel();
    }

}
