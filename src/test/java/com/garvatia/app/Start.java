package com.garvatia.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garvatia.app.net.ApiConfig;
import com.garvatia.app.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric, its host here, and prints what its first screen shows. Not a
 * test: run it with `mvn -q test -Dtest=Start -Dapi=http://127.0.0.1:8080`.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void start() {
        DeviceKeyStore.install();
        ApiConfig.setBaseUrl(RuntimeEnvironment.getApplication(), System.getProperty("api", "http://127.0.0.1:8080"));
        Activity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next;
        // The launcher hands a first start on to the intro; follow it to the screen that stays.
        while (screen.isFinishing() && (next = shadowOf(screen).getNextStartedActivity()) != null) {
            screen = Robolectric.buildActivity(activityClass(next), next).setup().get();
        }
        System.out.println("== " + screen.getClass().getSimpleName() + " (server " + ApiConfig.baseUrl(screen) + ")");
        print(screen.getWindow().getDecorView());
    }

    @SuppressWarnings("unchecked")
    static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void print(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println((v.isClickable() ? "[" + ((TextView) v).getText() + "]" : ((TextView) v).getText()));
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
        }
    }
}
