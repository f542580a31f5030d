/*
 * Sets or checks a PIN. Extra "mode" 2 saves a new parent PIN (two matching entries); mode 1
 * checks the parent PIN; extra "child_profile" checks that child's PIN. RESULT_OK only on success.
 */
package com.garvatia.app.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.garvatia.app.App;
import com.garvatia.app.R;
import com.garvatia.app.core.Pin;
import com.garvatia.app.data.Prefs;
import com.garvatia.app.data.Profile;

public class PinActivity extends Activity {
    /**
     * Checks a PIN against a stored hash; a child profile always uses this mode.
     */
    public static final int MODE_CHECK = 1;
    public static final int MODE_SET = 2;

    private Prefs prefs;
    private Profile child;
    private int mode;
    private EditText input, confirm;
    private TextView error;

    @Override protected void onCreate(Bundle state) {
        ThemeManager.apply(this);
        super.onCreate(state);
        setContentView(R.layout.activity_pin);
        prefs = new Prefs(this);
        // Missing extra gives -1, and only positive ids are looked up.
        long childId = getIntent().getLongExtra("child_profile", -1L);
        // An id with no profile leaves child null, so the mode extra decides.
        if (childId > 0) child = App.get().db().profile(childId);
        // A child's PIN can only be checked, never set, whatever mode the intent asks for.
        mode = child != null ? MODE_CHECK : getIntent().getIntExtra("mode", MODE_CHECK);
        // Checking the parent PIN before one is set: nothing to check against, so set one first.
        if (mode == MODE_CHECK && child == null && !prefs.hasPin()) mode = MODE_SET;
        input = findViewById(R.id.pinInput);
        confirm = findViewById(R.id.pinConfirm);
        error = findViewById(R.id.pinError);
        TextView title = findViewById(R.id.pinTitle);
        TextView subtitle = findViewById(R.id.pinSubtitle);
        if (mode == MODE_SET) {
            title.setText("设置家长密码");
            subtitle.setText("4–6 位数字，输入两次");
            // The confirm field is shown only when setting a PIN.
            confirm.setVisibility(View.VISIBLE);
        } else if (child != null) {
            title.setText(child.name + " 的密码");
            subtitle.setText("输入孩子密码");
        } else {
            title.setText("输入家长密码");
            subtitle.setText("");
        }
        findViewById(R.id.pinOk).setOnClickListener(v -> submit());
    }

    private void submit() {
        String pin = input.getText().toString().trim();
        // Empty and malformed input get separate messages; Pin.valid decides the format.
        if (pin.isEmpty()) { error.setText("请输入密码"); return; }
        if (!Pin.valid(pin)) { error.setText("密码为 4–6 位数字"); return; }
        if (mode == MODE_SET) {
            // Both entries are compared after trimming.
            if (!pin.equals(confirm.getText().toString().trim())) { error.setText("两次输入不一致"); return; }
            // Each new parent PIN gets a fresh salt, stored together with its hash.
            String salt = Pin.newSalt();
            prefs.setPin(Pin.hash(pin, salt), salt);
        } else {
            boolean ok = child != null ? Pin.matches(pin, child.childSalt, child.childHash)
                    : Pin.matches(pin, prefs.pinSalt(), prefs.pinHash());
            // A wrong PIN clears the field and keeps the screen open. Leaving with back gives the
            // Activity default result, RESULT_CANCELED.
            if (!ok) { error.setText("密码不对"); input.setText(""); return; }
        }
        setResult(RESULT_OK);
        finish();
    }
}
