package com.garvatia.app;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.view.accessibility.AccessibilityEvent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garvatia.app.core.Pin;
import com.garvatia.app.core.Question;
import com.garvatia.app.core.QuestionBank;
import com.garvatia.app.data.Db;
import com.garvatia.app.data.Prefs;
import com.garvatia.app.service.GateService;
import com.garvatia.app.service.MonitorService;
import com.garvatia.app.ui.ChildHomeActivity;
import com.garvatia.app.ui.MainActivity;
import com.garvatia.app.ui.PinActivity;
import com.garvatia.app.ui.QuizActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    private Db db;
    private Prefs prefs;
    private long kid;

    @Before public void setUp() {
        db = App.get().db();
        prefs = new Prefs(RuntimeEnvironment.getApplication());
        kid = db.insertProfile("小明", 4, 1, 10, 45, 90, System.currentTimeMillis());
        prefs.setActiveProfile(kid);
        prefs.setSetupDone(true);
    }

    @Test public void mainScreenStarts() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("小明", ((TextView) a.findViewById(R.id.profileName)).getText().toString());
    }

    @Test public void questionBankLoadsEachSubject() {
        for (String s : new String[]{"math", "english", "chinese"})
            assertTrue(s, QuestionBank.has(RuntimeEnvironment.getApplication(), s, 4));
        List<Question> qs = QuestionBank.pick(RuntimeEnvironment.getApplication(), "chinese", 5, 5, new Random(1));
        for (Question q : qs) assertEquals(6, q.grade);
    }

    private void enterPin(Activity a, String pin, String confirm) {
        ((EditText) a.findViewById(R.id.pinInput)).setText(pin);
        ((EditText) a.findViewById(R.id.pinConfirm)).setText(confirm);
        a.findViewById(R.id.pinOk).performClick();
    }

    @Test public void pinIsSetThenChecked() {
        Intent set = new Intent(RuntimeEnvironment.getApplication(), PinActivity.class).putExtra("mode", 2);
        PinActivity a = Robolectric.buildActivity(PinActivity.class, set).setup().get();
        enterPin(a, "1234", "4321");
        assertFalse(a.isFinishing());
        enterPin(a, "1234", "1234");
        assertTrue(a.isFinishing());
        assertTrue(Pin.matches("1234", prefs.pinSalt(), prefs.pinHash()));

        Intent check = new Intent(RuntimeEnvironment.getApplication(), PinActivity.class).putExtra("mode", 1);
        PinActivity b = Robolectric.buildActivity(PinActivity.class, check).setup().get();
        enterPin(b, "9999", "");
        assertFalse(b.isFinishing());
        assertEquals("密码不对", ((TextView) b.findViewById(R.id.pinError)).getText().toString());
        enterPin(b, "1234", "");
        assertEquals(Activity.RESULT_OK, org.robolectric.Shadows.shadowOf(b).getResultCode());
    }

    @Test public void childHomeShowsNameAvatarAndTimeLeft() {
        prefs.setAvatarEmoji(kid, "🐯");
        ChildHomeActivity a = Robolectric.buildActivity(ChildHomeActivity.class).setup().get();
        assertEquals("小明", ((TextView) a.findViewById(R.id.childName)).getText().toString());
        assertEquals("🐯", ((TextView) a.findViewById(R.id.childAvatar)).getText().toString());
        assertTrue(((TextView) a.findViewById(R.id.childQuota)).getText().toString().contains("还能玩"));
    }

    @Test public void quizPassAddsVoucherAndFailDoesNot() throws Exception {
        java.lang.reflect.Method m = QuizActivity.class.getDeclaredMethod("questions");
        m.setAccessible(true);
        for (boolean right : new boolean[]{true, false}) {
            Intent i = new Intent(RuntimeEnvironment.getApplication(), QuizActivity.class).putExtra("subject", "math");
            QuizActivity a = Robolectric.buildActivity(QuizActivity.class, i).setup().get();
            @SuppressWarnings("unchecked") List<Question> qs = (List<Question>) m.invoke(a);
            for (Question q : qs) {
                assertEquals(q.prompt, ((TextView) a.findViewById(R.id.quizPrompt)).getText().toString());
                int pick = right ? q.answerIndex : (q.answerIndex + 1) % q.options.length;
                ((LinearLayout) a.findViewById(R.id.optionContainer)).getChildAt(pick).performClick();
                ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
            }
        }
        long now = System.currentTimeMillis();
        assertEquals(2, db.quizSessions(kid, 0, now + 1).size());
        assertEquals(1, db.vouchersSince(kid, 0).size());
    }

    @Test public void gateShowsOverlayForBlockedAppOnly() {
        db.setAppPolicy(kid, "com.game", 0);
        db.setAppPolicy(kid, "com.books", 2);
        GateService s = Robolectric.buildService(GateService.class).create().get();
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(s, "onServiceConnected");
        assertTrue(GateService.connected);
        s.onAccessibilityEvent(windowEvent("com.books"));
        assertFalse(overlayShowing(s));
        s.onAccessibilityEvent(windowEvent("com.game"));
        assertTrue(overlayShowing(s));
        s.onAccessibilityEvent(windowEvent("com.books"));
        assertFalse(overlayShowing(s));
    }

    private static boolean overlayShowing(GateService s) {
        Object overlay = org.robolectric.util.ReflectionHelpers.getField(s, "overlay");
        return org.robolectric.util.ReflectionHelpers.callInstanceMethod(overlay, "isShowing");
    }

    private static AccessibilityEvent windowEvent(String pkg) {
        AccessibilityEvent e = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        e.setPackageName(pkg);
        return e;
    }

    @Test public void monitorCountsForegroundUsage() {
        db.setAppPolicy(kid, "com.game", 1);
        android.app.usage.UsageStatsManager usm = RuntimeEnvironment.getApplication().getSystemService(android.app.usage.UsageStatsManager.class);
        long now = System.currentTimeMillis();
        org.robolectric.Shadows.shadowOf(usm).addEvent("com.game", now - 1000, android.app.usage.UsageEvents.Event.ACTIVITY_RESUMED);
        org.robolectric.android.controller.ServiceController<MonitorService> c = Robolectric.buildService(MonitorService.class).create().startCommand(0, 1);
        assertTrue(MonitorService.running);
        assertNotNull(org.robolectric.Shadows.shadowOf(c.get()).getLastForegroundNotification());
        ShadowLooper.idleMainLooper(16, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(db.usedToday(kid, com.garvatia.app.core.DayKey.of(System.currentTimeMillis(), java.util.TimeZone.getDefault())) > 0);
        c.destroy();
        assertFalse(MonitorService.running);
    }
}
