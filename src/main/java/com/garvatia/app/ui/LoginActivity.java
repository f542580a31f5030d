/*
 * Lets a user log in to, or register, a cloud account by phone number and password, and shows a
 * masked phone with sync and logout controls once logged in. Each action first saves the server
 * URL field through ApiConfig, then checks the input on the UI thread. The network call runs on
 * the shared `io` executor, and the view updates are posted back through `main`. The
 * `registerMode` flag decides whether the form logs in or registers. A successful login or
 * registration resets the form and starts a sync straight away.
 */
package com.garvatia.app.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garvatia.app.App;
import com.garvatia.app.R;
import com.garvatia.app.net.ApiConfig;
import com.garvatia.app.net.ApiException;
import com.garvatia.app.net.AuthApi;
import com.garvatia.app.net.SyncService;

import java.util.concurrent.ExecutorService;

public class LoginActivity extends Activity {
    private AuthApi auth;
    private ExecutorService io;
    /**
     * Background work on `io` must not touch views, so every UI update from those tasks is posted
     * through this main-looper handler; the resend countdown also runs on it.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private LinearLayout loginForm, codeBox, loggedBox;
    private TextView subtitle, status, accountPhone, forgotButton;
    private EditText serverUrl, phoneInput, passwordInput, codeInput;
    private Button loginButton, registerButton, sendCodeButton;
    /**
     * True shows the SMS code box and the sign-up labels. It is set back to false after a
     * successful submit and after logout.
     */
    private boolean registerMode;

    @Override
    protected void onCreate(Bundle state) {
        // Called before setContentView, so the inflated layout picks up whatever theme it applies.
        ThemeManager.apply(this);
        super.onCreate(state);
        setContentView(R.layout.activity_login);
        auth = new AuthApi(this);
        io = App.get().io();
        loginForm = findViewById(R.id.loginForm); codeBox = findViewById(R.id.codeBox);
        subtitle = findViewById(R.id.loginSubtitle); loggedBox = findViewById(R.id.loggedBox);
        serverUrl = findViewById(R.id.serverUrl); phoneInput = findViewById(R.id.loginPhone);
        passwordInput = findViewById(R.id.loginPassword); codeInput = findViewById(R.id.loginCode);
        loginButton = findViewById(R.id.btnLogin); registerButton = findViewById(R.id.btnRegister);
        sendCodeButton = findViewById(R.id.btnSendCode); status = findViewById(R.id.loginStatus);
        accountPhone = findViewById(R.id.accountPhone); forgotButton = findViewById(R.id.btnForgot);
        // Prefilled from the stored base URL; sendCode and submit write the edited value back
        // before each request.
        serverUrl.setText(ApiConfig.baseUrl(this));
        // Passes the mode as it is at click time, so one button serves both login and
        // registration.
        loginButton.setOnClickListener(v -> submit(registerMode));
        // Clearing the status and the code keeps a message or code from one mode from carrying
        // over into the other.
        registerButton.setOnClickListener(v -> { registerMode = !registerMode; status.setText(""); codeInput.setText(""); renderMode(); });
        sendCodeButton.setOnClickListener(v -> sendCode());
        forgotButton.setOnClickListener(v -> {
            Intent i = new Intent(this, ResetPasswordActivity.class);
            i.putExtra(ResetPasswordActivity.EXTRA_PHONE, phoneInput.getText().toString().trim());
            startActivity(i);
        });
        findViewById(R.id.btnLogout).setOnClickListener(v -> logout());
        findViewById(R.id.btnSync).setOnClickListener(v -> syncNow(false));
        renderMode(); render();
    }

    @Override protected void onResume() {
        super.onResume();
        ThemeManager.ensure(this);
    }

    /**
     * Drops any queued countdown tick so it cannot update the button after the activity is gone.
     */
    @Override protected void onDestroy() { main.removeCallbacks(ticker); super.onDestroy(); }

    private void renderMode() {
        codeBox.setVisibility(registerMode ? View.VISIBLE : View.GONE);
        loginButton.setText(registerMode ? "注册" : "登录");
        registerButton.setText(registerMode ? "返回登录" : "注册新账号");
        forgotButton.setVisibility(registerMode ? View.GONE : View.VISIBLE);
        subtitle.setText(registerMode ? "注册新账号：先发送验证码，再设置密码。" : "登录已有账号；没有账号可以注册，注册需要短信验证码。");
    }

    private void render() {
        // Whether the form or the logged-in box shows depends only on auth.isLoggedIn(); it is
        // re-run after login, registration and logout.
        boolean in = auth.isLoggedIn();
        loginForm.setVisibility(in ? View.GONE : View.VISIBLE);
        loggedBox.setVisibility(in ? View.VISIBLE : View.GONE);
        if (in) {
            String phone = auth.phone();
            accountPhone.setText(phone == null ? "已登录" : mask(phone));
            status.setText("已连接云端账号，后续可备份和恢复孩子资料。");
        } else status.setText("");
    }

    private void sendCode() {
        String base = serverUrl.getText().toString().trim();
        // An invalid URL is reported through the exception message and stops the request before
        // the phone is even checked.
        try { ApiConfig.setBaseUrl(this, base); } catch (IllegalArgumentException e) { status.setText(e.getMessage()); return; }
        String phone = phoneInput.getText().toString().trim();
        if (!validPhone(phone)) { status.setText("请输入 11 位手机号"); return; }
        // The button stays disabled until the request fails or the 60-second countdown ends.
        sendCodeButton.setEnabled(false); status.setText("正在发送验证码…");
        io.execute(() -> {
            try {
                auth.sendCode(phone, "register");
                // Removing any queued ticker before posting a new one keeps two countdown chains
                // from running at once, which would double the speed; a screen closed during the
                // request starts none.
                main.post(() -> { if (isDestroyed()) return; status.setText("验证码已发送，请查看短信"); secondsLeft = 60; main.removeCallbacks(ticker); main.post(ticker); });
            } catch (ApiException e) { main.post(() -> { sendCodeButton.setEnabled(true); status.setText(e.getMessage()); }); }
        });
    }

    private void submit(boolean register) {
        String base = serverUrl.getText().toString().trim();
        try { ApiConfig.setBaseUrl(this, base); } catch (IllegalArgumentException e) { status.setText(e.getMessage()); return; }
        String phone = phoneInput.getText().toString().trim();
        String password = passwordInput.getText().toString();
        String code = codeInput.getText().toString().trim();
        if (!validPhone(phone)) { status.setText("请输入 11 位手机号"); return; }
        // The 8-character minimum applies to both login and registration.
        if (password.length() < 8) { status.setText("密码至少 8 位"); return; }
        // Only registration demands a letter and a digit: "password1" passes, while "12345678"
        // fails the letter check.
        if (register && !(password.matches(".*[A-Za-z].*") && password.matches(".*\\d.*"))) { status.setText("密码需包含字母和数字"); return; }
        // Only the length is checked, not whether the characters are digits.
        if (register && code.length() != 6) { status.setText("请填写 6 位短信验证码"); return; }
        setBusy(true); status.setText(register ? "正在注册…" : "正在登录…");
        io.execute(() -> {
            try {
                if (register) auth.register(phone, password, code); else auth.login(phone, password);
                main.post(() -> {
                    // On success the password and code are wiped and the screen goes back to login
                    // mode before re-rendering.
                    setBusy(false); passwordInput.setText(""); codeInput.setText(""); registerMode = false;
                    renderMode(); render(); Toast.makeText(this, register ? "注册成功" : "登录成功", Toast.LENGTH_SHORT).show();
                    syncNow(true);
                });
            } catch (ApiException e) { main.post(() -> { setBusy(false); status.setText(e.getMessage()); }); }
        });
    }

    /**
     * `afterLogin` changes only the progress message; the sync itself is the same.
     */
    private void syncNow(boolean afterLogin) {
        status.setText(afterLogin ? "登录成功，正在同步孩子资料…" : "正在同步孩子资料…");
        io.execute(() -> {
            try {
                // A fresh SyncService is built for each run, and its result string is shown as-is.
                String result = new SyncService(this).syncNow();
                main.post(() -> status.setText(result));
            } catch (ApiException e) { main.post(() -> status.setText("同步失败：" + e.getMessage())); }
        });
    }

    private void logout() {
        status.setText("正在退出…");
        // The logout call runs on `io`. Afterwards the screen returns to login mode and render()
        // shows the form again.
        io.execute(() -> { auth.logout(); main.post(() -> { registerMode = false; renderMode(); render(); Toast.makeText(this, "已退出登录", Toast.LENGTH_SHORT).show(); }); });
    }

    /**
     * Only login and register are toggled; the send-code button is governed by the countdown.
     */
    private void setBusy(boolean busy) { loginButton.setEnabled(!busy); registerButton.setEnabled(!busy); }
    /**
     * Checks only for 11 characters with a leading "1"; the other characters are not checked to be
     * digits.
     */
    private boolean validPhone(String s) { return s.length() == 11 && s.startsWith("1"); }
    /**
     * Keeps the first 3 and last 4 characters, so "12345678901" becomes "123****8901". Any other
     * length is returned unmasked.
     */
    private String mask(String s) {
        if (s.length() != 11) return s;
        return s.substring(0, 3) + "****" + s.substring(7);
    }
    /**
     * Read and written only on the main thread, by the posted callback in sendCode and by the
     * ticker.
     */
    private int secondsLeft;
    /**
     * Each run shows the seconds left, decrements the count and reschedules itself one second
     * later. Starting from 60, it shows 60 down to 1, and the run after that re-enables the button
     * with its normal label.
     */
    private final Runnable ticker = new Runnable() {
        @Override public void run() {
            if (secondsLeft <= 0) { sendCodeButton.setEnabled(true); sendCodeButton.setText("发送验证码"); return; }
            sendCodeButton.setText(secondsLeft + " 秒后重发"); secondsLeft--; main.postDelayed(this, 1000);
        }
    };
}
