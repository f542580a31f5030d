/*
 * Account and security: the logged-in phone (or login through LoginActivity), the parent PIN
 * (PinActivity mode 2), children's PINs (ChildrenActivity) and logout.
 */
package com.garvatia.app.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import com.garvatia.app.R;
import com.garvatia.app.data.Prefs;
import com.garvatia.app.net.AuthApi;

public class AccountSecurityActivity extends Activity {
    /**
     * Request code for the parent PIN screen. onActivityResult refreshes whatever the request and
     * result were.
     */
    private static final int REQ_PIN = 31;

    @Override protected void onCreate(Bundle state) {
        // The theme is applied before super.onCreate and setContentView so the window is built
        // with it.
        ThemeManager.apply(this);
        super.onCreate(state);
        setContentView(R.layout.activity_account_security);
        // MODE_SET makes PinActivity save a new parent PIN rather than check one.
        findViewById(R.id.btnParentPin).setOnClickListener(v ->
                startActivityForResult(new Intent(this, PinActivity.class).putExtra("mode", PinActivity.MODE_SET), REQ_PIN));
        findViewById(R.id.btnChildPin).setOnClickListener(v ->
                startActivity(new Intent(this, ChildrenActivity.class)));
        // The same button logs in or out depending on the current state.
        findViewById(R.id.btnLogout).setOnClickListener(v -> {
            AuthApi auth = new AuthApi(this);
            if (!auth.isLoggedIn()) { startActivity(new Intent(this, LoginActivity.class)); return; }
            // logout posts to the server, so it runs off the main thread.
            new Thread(() -> { auth.logout(); runOnUiThread(this::refresh); }).start();
        });
    }

    @Override protected void onResume() {
        super.onResume();
        ThemeManager.ensure(this);
        // LoginActivity is not started for a result, so the refresh on resume is what updates the
        // screen after logging in.
        refresh();
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        refresh();
    }

    void refresh() {
        AuthApi auth = new AuthApi(this);
        // One login check drives both the phone line and the button label.
        boolean in = auth.isLoggedIn();
        ((TextView) findViewById(R.id.accountPhone)).setText(in ? "家长账号：" + auth.phone() : "未登录");
        ((TextView) findViewById(R.id.securityStatus)).setText(new Prefs(this).hasPin() ? "家长密码：已设置" : "家长密码：未设置");
        ((Button) findViewById(R.id.btnLogout)).setText(in ? "退出登录" : "登录");
    }
}
