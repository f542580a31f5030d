/*
 * Lets a user set a new password using a phone number, an SMS code and the new password typed
 * twice. sendCode and submit validate input on the UI thread, then call AuthApi on the shared io
 * executor and post results back through a main-looper Handler. The send button stays disabled
 * during its request and through a 60-second countdown driven by ticker. The submit button stays
 * disabled until its call fails or the screen closes. An optional phone extra prefills the phone
 * field.
 */
package com.garvatia.app.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.garvatia.app.App;
import com.garvatia.app.R;
import com.garvatia.app.net.ApiConfig;
import com.garvatia.app.net.ApiException;
import com.garvatia.app.net.AuthApi;
import com.garvatia.app.net.TokenStore;

import java.util.concurrent.ExecutorService;

/**
 * 忘记密码：手机号 + 短信验证码 + 新密码。
 *
 * 重置成功后清除登录态，需要用新密码重新登录。
 */
public class ResetPasswordActivity extends Activity {
    /**
     * Optional intent extra; when present, its value is put into the phone field.
     */
    public static final String EXTRA_PHONE = "phone";

    private EditText phoneInput;
    private EditText codeInput;
    private EditText passwordInput;
    private EditText confirmInput;
    private Button sendCodeButton;
    private Button submitButton;
    private TextView status;

    private AuthApi auth;
    private ExecutorService io;

    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Only read and written on the main thread, by ticker and by the success callback in sendCode.
     */
    private int secondsLeft;
    /**
     * Each run shows the remaining count, decrements it and reposts itself one second later; at
     * zero it restores the button. Starting from 60, the label counts 60 down to 1, and the button
     * is enabled again about 60 seconds later.
     */
    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            if (secondsLeft <= 0) {
                sendCodeButton.setEnabled(true);
                sendCodeButton.setText("发送验证码");
                return;
            }
            sendCodeButton.setText(secondsLeft + " 秒后重发");
            secondsLeft--;
            main.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeManager.apply(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);

        auth = new AuthApi(this);
        io = App.get().io();
        phoneInput = findViewById(R.id.resetPhone);
        codeInput = findViewById(R.id.resetCode);
        passwordInput = findViewById(R.id.resetPassword);
        confirmInput = findViewById(R.id.resetConfirm);
        sendCodeButton = findViewById(R.id.resetSendCode);
        submitButton = findViewById(R.id.resetSubmit);
        status = findViewById(R.id.resetStatus);

        String prefill = getIntent().getStringExtra(EXTRA_PHONE);
        if (prefill != null) phoneInput.setText(prefill);

        sendCodeButton.setOnClickListener(v -> sendCode());
        submitButton.setOnClickListener(v -> submit());
        findViewById(R.id.resetBack).setOnClickListener(v -> finish());
    }

    @Override
    protected void onDestroy() {
        // Removes pending ticks so the countdown stops touching the button after the screen is
        // gone.
        main.removeCallbacks(ticker);
        super.onDestroy();
    }

    private void sendCode() {
        String base = ApiConfig.baseUrl(this);
        try {
            // The server address is checked first, and its error message is shown as is.
            ApiConfig.validate(base);
        } catch (IllegalArgumentException e) {
            status.setText(e.getMessage());
            return;
        }
        String phone = phoneInput.getText().toString().trim();
        if (!validPhone(phone)) {
            status.setText("请输入 11 位手机号");
            return;
        }
        // Disabled so repeated taps cannot send several requests; it comes back only on failure or
        // when the countdown reaches zero.
        sendCodeButton.setEnabled(false);
        status.setText("正在发送验证码…");
        io.execute(() -> {
            try {
                auth.sendCode(phone, "reset");
                main.post(() -> {
                    // A screen closed during the request starts no countdown.
                    if (isDestroyed()) return;
                    status.setText("验证码已发送，请查看短信");
                    secondsLeft = 60;
                    // Removes any running countdown before starting a new one, so two chains never
                    // tick at once.
                    main.removeCallbacks(ticker);
                    main.post(ticker);
                });
            } catch (ApiException e) {
                main.post(() -> {
                    sendCodeButton.setEnabled(true);
                    status.setText(e.getMessage());
                });
            }
        });
    }

    /**
     * Checks run in order and only the first failing rule is shown; nothing is sent until all
     * pass.
     */
    private void submit() {
        String phone = phoneInput.getText().toString().trim();
        String code = codeInput.getText().toString().trim();
        String password = passwordInput.getText().toString();
        String confirm = confirmInput.getText().toString();

        if (!validPhone(phone)) {
            status.setText("请输入 11 位手机号");
            return;
        }
        // Only the length is checked, not whether the six characters are digits.
        if (code.length() != 6) {
            status.setText("请填写 6 位短信验证码");
            return;
        }
        if (password.length() < 8) {
            status.setText("密码至少 8 位");
            return;
        }
        // Requires at least one ASCII letter and one digit: "abcdefgh" fails and "abcd1234"
        // passes.
        if (!password.matches(".*[A-Za-z].*") || !password.matches(".*\\d.*")) {
            status.setText("密码需包含字母和数字");
            return;
        }
        if (!password.equals(confirm)) {
            status.setText("两次输入的密码不一致");
            return;
        }

        // Stays disabled while the request runs; it is re-enabled only on an ApiException, since
        // success closes the screen.
        submitButton.setEnabled(false);
        status.setText("正在重置…");
        io.execute(() -> {
            try {
                auth.resetPassword(phone, code, password);
                // 清掉旧登录态，让用户用新密码重新登录。
                new TokenStore(this).clear();
                main.post(() -> {
                    Toast.makeText(this, "密码已重置，请用新密码登录", Toast.LENGTH_LONG).show();
                    finish();
                });
            } catch (ApiException e) {
                main.post(() -> {
                    submitButton.setEnabled(true);
                    status.setText(e.getMessage());
                });
            }
        });
    }

    /**
     * Only the length of 11 and a leading '1' are checked.
     */
    private boolean validPhone(String phone) {
        return phone.length() == 11 && phone.startsWith("1");
    }
}
