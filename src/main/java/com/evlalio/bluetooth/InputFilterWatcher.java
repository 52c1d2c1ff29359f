package com.evlalio.bluetooth;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Keeps characters that ProtocolUtils.containsInvalidChars() rejects out of an EditText.
 * beforeTextChanged() saves the text before each edit, and if the edited text is rejected,
 * onTextChanged() restores the saved text and shows a short toast.
 */
class InputFilterWatcher implements TextWatcher {
    private final EditText editText;
    private final Context context;
    String lastText;
    final BluetoothManager manager;

    InputFilterWatcher(BluetoothManager manager, EditText editText, Context context) {
        this.manager = manager;
        this.editText = editText;
        this.context = context;
        this.lastText = this.editText.getText().toString();
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        this.lastText = s.toString();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        String txt = s.toString();
        if (ProtocolUtils.containsInvalidChars(txt)) {
            // When this watcher is attached to this field, setText() triggers it again, but the
            // restored text passes the check, so it stops after one nested round.
            this.editText.setText(this.lastText);
            Toast.makeText(context, "Can't input \"% E ? ; +\" characters", Toast.LENGTH_SHORT)
                    .show();
        }
    }

}
