/*
 * Runs the stub API server from stubs/ApiServer.java as a child process and points the app's base
 * URL at it, then drives LoginActivity through registration, a wrong code, the correct code,
 * logout, a wrong password and a second login. A daemon thread copies the server's merged output
 * into a queue. That queue is used to wait for the server to start and to read the verification
 * code it prints. The main looper is idled in short rounds until the status text shows the
 * background call's result.
 */
package com.garvatia.app;

import static org.junit.Assert.*;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.garvatia.app.data.Db;
import com.garvatia.app.net.ApiConfig;
import com.garvatia.app.ui.LoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** Runs stubs/ApiServer.java as its own process and drives LoginActivity against it. */
@RunWith(RobolectricTestRunner.class)
public class ServerTest {
    private Process server;
    /**
     * Lines of the server's stdout and stderr, in order, added by the reader thread and taken by
     * nextLine.
     */
    private final BlockingQueue<String> console = new LinkedBlockingQueue<>();

    @Before public void startServer() throws Exception {
        DeviceKeyStore.install();
        int port;
        // Binding port 0 and closing the socket yields a free port number for the server.
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // Runs the stub with the java binary of the running JVM. Stderr is merged so start-up
        // errors also reach the queue.
        server = new ProcessBuilder(java, "stubs/ApiServer.java", String.valueOf(port)).redirectErrorStream(true).start();
        Thread reader = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = r.readLine()) != null; ) console.add(line);
            } catch (Exception ignored) { }
        });
        reader.setDaemon(true);
        reader.start();
        // Blocks until the server prints its start-up line, so no request is sent before it is
        // listening.
        assertTrue(nextLine().startsWith("ApiServer"));
        ApiConfig.setBaseUrl(RuntimeEnvironment.getApplication(), "http://127.0.0.1:" + port);
    }

    @After public void stopServer() { server.destroy(); }

    private String nextLine() throws InterruptedException {
        // Waits up to 60 seconds for a line and fails with "server console" if none arrives.
        String line = console.poll(60, TimeUnit.SECONDS);
        assertNotNull("server console", line);
        return line;
    }

    /** Runs the main looper until the background call has posted its result. */
    private static boolean idleUntil(BooleanSupplier done) throws InterruptedException {
        // Up to 300 rounds of 50 ms, about 15 seconds, before giving up.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return true;
            Thread.sleep(50);
        }
        return false;
    }

    /**
     * Fails with both the current and the expected status if the text never starts with prefix.
     * Otherwise returns the full status.
     */
    private String waitStatus(LoginActivity a, String prefix) throws InterruptedException {
        TextView status = a.findViewById(R.id.loginStatus);
        assertTrue("status was " + status.getText() + ", waited for " + prefix,
                idleUntil(() -> status.getText().toString().startsWith(prefix)));
        return status.getText().toString();
    }

    private void fill(LoginActivity a, int id, String text) { ((EditText) a.findViewById(id)).setText(text); }

    @Test public void registerLoginAndSyncAgainstStub() throws Exception {
        Db db = App.get().db();
        long kid = db.insertProfile("小红", 3, 2, 9, 30, 60, System.currentTimeMillis());
        // Policy 1 is what gets uploaded at the first sync and must come back on the later pull.
        db.setAppPolicy(kid, "com.example.game", 1);

        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        a.findViewById(R.id.btnRegister).performClick();
        fill(a, R.id.loginPhone, "13800000001");
        fill(a, R.id.loginPassword, "secret123");
        a.findViewById(R.id.btnSendCode).performClick();
        waitStatus(a, "验证码已发送");
        String line = nextLine();
        // The code is the last six characters of the server's next console line.
        String code = line.substring(line.length() - 6);

        // The wrong code is chosen so it can never equal the real one.
        fill(a, R.id.loginCode, code.equals("000000") ? "111111" : "000000");
        a.findViewById(R.id.btnLogin).performClick();
        waitStatus(a, "验证码错误");

        fill(a, R.id.loginCode, code);
        a.findViewById(R.id.btnLogin).performClick();
        // The first login uploads the one local child and must give it a server id.
        assertEquals("已同步 1 个孩子（上传 1 个）", waitStatus(a, "已同步"));
        assertTrue(db.serverId(kid) > 0);

        a.findViewById(R.id.btnLogout).performClick();
        View form = a.findViewById(R.id.loginForm);
        // Logout finishes in the background, so this waits for the login form to show again.
        assertTrue(idleUntil(() -> form.getVisibility() == View.VISIBLE));
        db.setAppPolicy(kid, "com.example.game", 2); // the pull on login restores the server copy
        fill(a, R.id.loginPhone, "13800000001");
        fill(a, R.id.loginPassword, "wrongpass1");
        a.findViewById(R.id.btnLogin).performClick();
        // A wrong password must be refused before the correct one logs in and the server's policy
        // value 1 replaces the local 2.
        waitStatus(a, "密码错误");
        fill(a, R.id.loginPassword, "secret123");
        a.findViewById(R.id.btnLogin).performClick();
        waitStatus(a, "已同步 1 个孩子");
        assertEquals(Integer.valueOf(1), db.appPolicies(kid).get("com.example.game"));
    }
}
