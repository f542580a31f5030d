/*
 * Robolectric tests that drive the app's screens and services with clicks, intents and
 * accessibility events, then check what the views, the database and the preferences hold
 * afterwards. Each test starts from the same state made in setUp: one child profile in the app's
 * shared Db, marked active, with setup done. Where a result sits in private state, such as the
 * gate overlay, the feedback image slots or the onboarding forms, the tests read it through
 * reflection. The usage-upload test runs an in-process HTTP server on a free local port so that
 * UsageSync talks to real sockets.
 */
package com.garvatia.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.garvatia.app.core.AccessPolicy;
import com.garvatia.app.core.DayKey;
import com.garvatia.app.core.Pin;
import com.garvatia.app.core.Question;
import com.garvatia.app.core.QuestionBank;
import com.garvatia.app.data.Db;
import com.garvatia.app.data.Prefs;
import com.garvatia.app.net.ApiConfig;
import com.garvatia.app.net.TokenStore;
import com.garvatia.app.net.UsageSync;
import com.garvatia.app.service.GateService;
import com.garvatia.app.service.MonitorService;
import com.garvatia.app.ui.*;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    private Db db;
    private Prefs prefs;
    /**
     * Row id of the profile inserted in setUp. Most tests attach policies, usage and pins to it
     * and expect screens to show it as the active child.
     */
    private long kid;

    /**
     * Runs before every test. Setup is marked done so tests start past the first-run state; the
     * app-setup test clears it again to check that finishing setup sets it back.
     */
    @Before public void setUp() {
        db = App.get().db();
        prefs = new Prefs(RuntimeEnvironment.getApplication());
        kid = db.insertProfile("小明", 4, 1, 10, 45, 90, System.currentTimeMillis());
        prefs.setActiveProfile(kid);
        prefs.setSetupDone(true);
    }

    /**
     * Besides the name, this checks that the first start asks for exactly one runtime permission,
     * the notification permission.
     */
    @Test public void mainScreenStarts() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("小明", ((TextView) a.findViewById(R.id.profileName)).getText().toString());
        assertArrayEquals(new String[]{android.Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(a).getLastRequestedPermission().requestedPermissions);
    }

    /**
     * The same MainActivity flow runs twice, first with child authentication off and then on. The
     * checkbox is clicked only when its state differs from the wanted one, so the loop works
     * whatever state the setting starts in.
     */
    @Test public void childPinIsAskedOnlyWithChildAuthOn() {
        long sister = db.insertProfile("小红", 2, 2, 8, 30, 60, System.currentTimeMillis());
        db.setChildPin(sister, Pin.hash("1111", "salt"), "salt");
        GlobalSettingsActivity settings = Robolectric.buildActivity(GlobalSettingsActivity.class).setup().get();
        CheckBox childAuth = settings.findViewById(R.id.checkChildAuth);
        for (boolean on : new boolean[]{false, true}) {
            if (childAuth.isChecked() != on) childAuth.performClick();
            // The off round switches the active profile to the sister, so it is put back to kid
            // before each round.
            prefs.setActiveProfile(kid);
            MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
            shadowOf(a).clearNextStartedActivities();
            a.findViewById(R.id.btnSwitch).performClick();
            // Item 1 of the switch dialog is expected to be the sister, the second profile.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
            Intent next = shadowOf(a).getNextStartedActivity();
            // With auth on, the switch must wait for the sister's PIN: PinActivity gets her id in
            // child_profile and the active profile is still kid. With auth off, no screen starts
            // and the switch happens at once.
            if (on) {
                assertEquals(PinActivity.class.getName(), next.getComponent().getClassName());
                assertEquals(sister, next.getLongExtra("child_profile", 0));
                assertEquals(kid, prefs.activeProfile());
            } else {
                assertNull(next);
                assertEquals(sister, prefs.activeProfile());
            }
        }
    }

    @Test public void questionBankLoadsEachSubject() {
        for (String s : new String[]{"math", "english", "chinese"})
            assertTrue(s, QuestionBank.has(RuntimeEnvironment.getApplication(), s, 4));
        // The seeded Random(1) gives the same pick on every run.
        List<Question> qs = QuestionBank.pick(RuntimeEnvironment.getApplication(), "chinese", 5, 5, new Random(1));
        for (Question q : qs) assertEquals(6, q.grade);
    }

    /**
     * Fills both PIN fields and presses OK. Check mode passes an empty confirmation because only
     * the first field is compared there.
     */
    private void enterPin(Activity a, String pin, String confirm) {
        ((EditText) a.findViewById(R.id.pinInput)).setText(pin);
        ((EditText) a.findViewById(R.id.pinConfirm)).setText(confirm);
        a.findViewById(R.id.pinOk).performClick();
    }

    /**
     * Mode 2 sets a PIN and mode 1 checks it. A mismatched confirmation must keep the screen open,
     * and a matching pair must finish it and leave a hash and salt in Prefs that verify "1234".
     */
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
        // A wrong PIN keeps the screen open and shows the error text. The right one sets RESULT_OK
        // for the caller.
        enterPin(b, "9999", "");
        assertFalse(b.isFinishing());
        assertEquals("密码不对", ((TextView) b.findViewById(R.id.pinError)).getText().toString());
        enterPin(b, "1234", "");
        assertEquals(Activity.RESULT_OK, shadowOf(b).getResultCode());
    }

    @Test public void childHomeShowsNameAvatarAndTimeLeft() {
        prefs.setAvatarEmoji(kid, "🐯");
        ChildHomeActivity a = Robolectric.buildActivity(ChildHomeActivity.class).setup().get();
        assertEquals("小明", ((TextView) a.findViewById(R.id.childName)).getText().toString());
        assertEquals("🐯", ((TextView) a.findViewById(R.id.childAvatar)).getText().toString());
        assertTrue(((TextView) a.findViewById(R.id.childQuota)).getText().toString().contains("还能玩"));
    }

    /**
     * The private questions() method is called through reflection so the test knows each correct
     * answerIndex. The quiz runs twice, once answering all questions right and once all wrong.
     */
    @Test public void quizPassAddsVoucherAndFailDoesNot() throws Exception {
        java.lang.reflect.Method m = QuizActivity.class.getDeclaredMethod("questions");
        m.setAccessible(true);
        for (boolean right : new boolean[]{true, false}) {
            Intent i = new Intent(RuntimeEnvironment.getApplication(), QuizActivity.class).putExtra("subject", "math");
            QuizActivity a = Robolectric.buildActivity(QuizActivity.class, i).setup().get();
            @SuppressWarnings("unchecked") List<Question> qs = (List<Question>) m.invoke(a);
            for (Question q : qs) {
                assertEquals(q.prompt, ((TextView) a.findViewById(R.id.quizPrompt)).getText().toString());
                // A wrong pick is the next option, wrapping around. For example, answerIndex 3
                // with 4 options gives (3 + 1) % 4 = 0, which differs from the answer whenever
                // there are at least two options.
                int pick = right ? q.answerIndex : (q.answerIndex + 1) % q.options.length;
                ((LinearLayout) a.findViewById(R.id.optionContainer)).getChildAt(pick).performClick();
                // Advances the main looper one second after each answer so that work the click
                // posted, such as moving to the next question, runs before the next prompt is
                // compared.
                ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            }
            assertEquals("答对 " + (right ? qs.size() : 0), ((TextView) a.findViewById(R.id.quizScore)).getText().toString());
        }
        // Both rounds must be saved as quiz sessions, but only the all-right round earns a
        // voucher.
        long now = System.currentTimeMillis();
        assertEquals(2, db.quizSessions(kid, 0, now + 1).size());
        assertEquals(1, db.vouchersSince(kid, 0).size());
    }

    /**
     * ServiceController.create only calls onCreate. onServiceConnected, which the accessibility
     * system would call on binding, is invoked by hand so the service acts as if it were enabled.
     */
    private static GateService connectedGate() {
        GateService s = Robolectric.buildService(GateService.class).create().get();
        ReflectionHelpers.callInstanceMethod(s, "onServiceConnected");
        return s;
    }

    /**
     * com.game gets policy 0 and com.books policy 2, and only com.game is expected to be covered.
     * Going back to com.books must hide the overlay again.
     */
    @Test public void gateShowsOverlayForBlockedAppOnly() {
        db.setAppPolicy(kid, "com.game", 0);
        db.setAppPolicy(kid, "com.books", 2);
        GateService s = connectedGate();
        assertTrue(GateService.connected);
        s.onAccessibilityEvent(windowEvent("com.books"));
        assertFalse(overlayShowing(s));
        s.onAccessibilityEvent(windowEvent("com.game"));
        assertTrue(overlayShowing(s));
        View bottom = ReflectionHelpers.getField(ReflectionHelpers.getField(s, "overlay"), "bottomCover");
        // The bottom cover must not have FLAG_NOT_TOUCHABLE, so touches land on the cover rather
        // than passing through to the blocked app.
        assertEquals(0, ((WindowManager.LayoutParams) bottom.getLayoutParams()).flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        s.onAccessibilityEvent(windowEvent("com.books"));
        assertFalse(overlayShowing(s));
    }

    @Test public void earnIsOfferedOnlyForSpentDailyQuota() {
        db.setAppPolicy(kid, "com.game", AccessPolicy.POLICY_BLOCKED);
        db.setAppPolicy(kid, "com.video", AccessPolicy.POLICY_LIMITED);
        // Logs 91 minutes (5,460,000 ms) under today's day key for the limited app. The test
        // expects this to count as its daily time being used up.
        db.addUsage(kid, "com.video", DayKey.of(System.currentTimeMillis(), TimeZone.getDefault()), 91 * 60_000L);
        GateService s = connectedGate();
        s.onAccessibilityEvent(windowEvent("com.game"));
        assertTrue(overlayShowing(s));
        // The earn button is fetched once and checked after both events. The same overlay view is
        // reused: it must stay hidden for a blocked app and appear for a limited app whose time is
        // spent.
        View earn = ReflectionHelpers.getField(ReflectionHelpers.getField(s, "overlay"), "earnButton");
        assertEquals(View.GONE, earn.getVisibility());
        s.onAccessibilityEvent(windowEvent("com.video"));
        assertTrue(overlayShowing(s));
        assertEquals(View.VISIBLE, earn.getVisibility());
    }

    /**
     * A limited app with time left is let through until a clock jump is recorded. After that it is
     * covered until a parent clears the flag in global settings.
     */
    @Test public void clockChangeLocksLimitedAppsUntilParentClears() {
        db.setAppPolicy(kid, "com.game", AccessPolicy.POLICY_LIMITED);
        GateService s = connectedGate();
        s.onAccessibilityEvent(windowEvent("com.game"));
        assertFalse(overlayShowing(s));
        // The stored sample pairs a wall time one hour (3,600,000 ms) behind now with the current
        // elapsed realtime, so wall clock and elapsed time disagree by an hour. Starting
        // MainActivity is what makes the app compare them.
        prefs.setClockSample(System.currentTimeMillis() - 3_600_000L, SystemClock.elapsedRealtime());
        Robolectric.buildActivity(MainActivity.class).setup();
        s.onAccessibilityEvent(windowEvent("com.game"));
        assertTrue(overlayShowing(s));

        GlobalSettingsActivity settings = Robolectric.buildActivity(GlobalSettingsActivity.class).setup().get();
        View clear = settings.findViewById(R.id.btnClearTamper);
        // The clear button appears only while the clock flag is set. Pressing it must hide the
        // button, report the system time as normal and let the limited app through again.
        assertEquals(View.VISIBLE, clear.getVisibility());
        clear.performClick();
        assertEquals(View.GONE, clear.getVisibility());
        assertTrue(((TextView) settings.findViewById(R.id.globalStatus)).getText().toString().contains("系统时间：正常"));
        s.onAccessibilityEvent(windowEvent("com.game"));
        assertFalse(overlayShowing(s));
    }

    /**
     * Reads the gate's private overlay field and asks it whether it is currently shown.
     */
    private static boolean overlayShowing(GateService s) {
        Object overlay = ReflectionHelpers.getField(s, "overlay");
        return ReflectionHelpers.callInstanceMethod(overlay, "isShowing");
    }

    /**
     * Builds the window-change event GateService reacts to. Only the package name is filled in.
     */
    private static AccessibilityEvent windowEvent(String pkg) {
        AccessibilityEvent e = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        e.setPackageName(pkg);
        return e;
    }

    /**
     * Policy 1 puts com.game under watch. A resumed event one second ago in the shadow
     * UsageStatsManager makes it the foreground app.
     */
    @Test public void monitorCountsForegroundUsage() {
        db.setAppPolicy(kid, "com.game", 1);
        android.app.usage.UsageStatsManager usm = RuntimeEnvironment.getApplication().getSystemService(android.app.usage.UsageStatsManager.class);
        long now = System.currentTimeMillis();
        shadowOf(usm).addEvent("com.game", now - 1000, android.app.usage.UsageEvents.Event.ACTIVITY_RESUMED);
        // Starting the service must set the static running flag and post a foreground
        // notification.
        ServiceController<MonitorService> c = Robolectric.buildService(MonitorService.class).create().startCommand(0, 1);
        assertTrue(MonitorService.running);
        assertNotNull(shadowOf(c.get()).getLastForegroundNotification());
        // Sixteen seconds of main-looper time let the service's scheduled polling run at least
        // once, so some usage is counted for today.
        ShadowLooper.idleMainLooper(16, TimeUnit.SECONDS);
        assertTrue(db.usedToday(kid, DayKey.of(System.currentTimeMillis(), TimeZone.getDefault())) > 0);
        c.destroy();
        assertFalse(MonitorService.running);
    }

    /**
     * No GateService is connected here, so MonitorService is expected to post alert notification
     * 3.
     */
    @Test public void guardFailureAlertsOnceAndOpensGuide() {
        android.app.NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(android.app.NotificationManager.class);
        ServiceController<MonitorService> c = Robolectric.buildService(MonitorService.class).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper(16, TimeUnit.SECONDS);
        android.app.Notification alert = shadowOf(nm).getNotification(3);
        assertNotNull(alert);
        ShadowLooper.idleMainLooper(16, TimeUnit.SECONDS);
        // assertSame after another 16 seconds shows the alert is not posted again while the
        // failure lasts.
        assertSame(alert, shadowOf(nm).getNotification(3));

        // The alert's content intent must open MainActivity, which in turn starts GuideActivity.
        // Every started intent is drained because the guide need not be the first.
        Intent open = shadowOf(alert.contentIntent).getSavedIntent();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        boolean guide = false;
        for (Intent i; (i = shadowOf(main).getNextStartedActivity()) != null; )
            guide |= i.getComponent() != null && i.getComponent().getClassName().equals(GuideActivity.class.getName());
        assertTrue(guide);

        android.content.ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        // Marks GateService as enabled in secure settings and connects it. The next polling round
        // must cancel alert 3.
        Settings.Secure.putInt(cr, Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        Settings.Secure.putString(cr, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "com.garvatia.app/.service.GateService");
        connectedGate();
        ShadowLooper.idleMainLooper(16, TimeUnit.SECONDS);
        assertNull(shadowOf(nm).getNotification(3));
        c.destroy();
    }

    private Intent intent(Class<?> type) { return new Intent(RuntimeEnvironment.getApplication(), type); }

    /**
     * Every screen, with the extras it needs, is built under each of the three themes and must
     * inflate some content. MainActivity's ktPrimary colour is collected per theme, and three
     * distinct values show that each theme sets its own primary colour.
     */
    @Test public void everyScreenInflatesInEachTheme() {
        Intent[] screens = {
                intent(AccountSecurityActivity.class),
                intent(AppPickerActivity.class).putExtra(AppPickerActivity.EXTRA_PROFILE_ID, kid),
                intent(AppSetupActivity.class).putExtra("profile_ids", new long[]{kid}),
                intent(ChildHomeActivity.class), intent(ChildrenActivity.class), intent(FeedbackActivity.class),
                intent(GlobalSettingsActivity.class), intent(GuideActivity.class), intent(IntroActivity.class),
                intent(LoginActivity.class), intent(MainActivity.class), intent(OnboardingActivity.class),
                intent(ParentActivity.class),
                intent(ParentSettingsActivity.class).putExtra(ParentSettingsActivity.EXTRA_PROFILE_ID, kid),
                intent(PinActivity.class), intent(QuizActivity.class).putExtra("subject", "math"),
                intent(ReportActivity.class), intent(ResetPasswordActivity.class)};
        Set<Integer> primaries = new HashSet<>();
        for (int theme = 0; theme < 3; theme++) {
            prefs.setTheme(theme);
            for (Intent screen : screens) {
                // Start.activityClass loads the activity class named by the intent's component, so
                // one loop can build any screen.
                Activity a = Robolectric.buildActivity(Start.activityClass(screen), screen).setup().get();
                ViewGroup content = a.findViewById(android.R.id.content);
                assertTrue(screen.getComponent().getShortClassName(), content.getChildCount() > 0);
                if (screen.getComponent().getClassName().equals(MainActivity.class.getName()))
                    primaries.add(ThemeManager.color(a, R.attr.ktPrimary));
            }
        }
        assertEquals(3, primaries.size());
    }

    /**
     * Collects RadioGroups depth-first in layout order, which lets the test take them as one per
     * child in profile order. It does not look inside a RadioGroup.
     */
    private static void radioGroups(ViewGroup v, List<RadioGroup> out) {
        for (int i = 0; i < v.getChildCount(); i++) {
            if (v.getChildAt(i) instanceof RadioGroup) out.add((RadioGroup) v.getChildAt(i));
            else if (v.getChildAt(i) instanceof ViewGroup) radioGroups((ViewGroup) v.getChildAt(i), out);
        }
    }

    /**
     * A fake app with a MAIN/LAUNCHER filter is registered so the setup screen has one app to list
     * for each of the two children.
     */
    @Test public void appSetupSavesEachChildsChoiceAndGoesOn() {
        long sister = db.insertProfile("小红", 2, 2, 8, 30, 60, System.currentTimeMillis());
        prefs.setSetupDone(false);
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName game = new ComponentName("com.example.game", "com.example.game.Main");
        pm.addActivityIfNotPresent(game);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(game, launcher);

        AppSetupActivity a = Robolectric.buildActivity(AppSetupActivity.class,
                intent(AppSetupActivity.class).putExtra("profile_ids", new long[]{kid, sister})).setup().get();
        List<RadioGroup> groups = new ArrayList<>();
        radioGroups((LinearLayout) a.findViewById(R.id.setupChildren), groups);
        assertEquals(2, groups.size());
        // The first child picks the third button and the sister the first. The test expects these
        // to save as allowed and blocked, then setupDone to be set and MainActivity to start.
        groups.get(0).getChildAt(2).performClick();
        groups.get(1).getChildAt(0).performClick();
        a.findViewById(R.id.btnSetupDone).performClick();

        assertEquals(Integer.valueOf(AccessPolicy.POLICY_ALLOWED), db.appPolicies(kid).get("com.example.game"));
        assertEquals(Integer.valueOf(AccessPolicy.POLICY_BLOCKED), db.appPolicies(sister).get("com.example.game"));
        assertTrue(prefs.setupDone());
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Saves a token together with a phone number so the screen shows the logged-in account.
     */
    @Test public void accountSecurityShowsPhoneUntilLogout() throws Exception {
        DeviceKeyStore.install();
        new TokenStore(RuntimeEnvironment.getApplication()).save("header.payload.sig", "", "13800000001");
        AccountSecurityActivity a = Robolectric.buildActivity(AccountSecurityActivity.class).setup().get();
        TextView phone = a.findViewById(R.id.accountPhone);
        assertEquals("家长账号：13800000001", phone.getText().toString());
        a.findViewById(R.id.btnLogout).performClick();
        // Logout finishes off the main thread. The loop idles the main looper up to 100 times, 20
        // ms apart (about 2 seconds), until the label reads logged out.
        for (int i = 0; i < 100 && !phone.getText().toString().equals("未登录"); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("未登录", phone.getText().toString());
    }

    @Test public void plainHttpIsRefusedForAPublicHostName() {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.serverUrl)).setText("http://10.example.com");
        a.findViewById(R.id.btnSendCode).performClick();
        assertEquals("公网地址必须使用 HTTPS", ((TextView) a.findViewById(R.id.loginStatus)).getText().toString());
    }

    /**
     * Two profiles with server ids 7 and 8 each queue one minute of usage. The server saves only
     * profile 7's upload.
     */
    @Test public void usageUploadKeepsWhatTheServerDidNotSave() throws Exception {
        long sister = db.insertProfile("小红", 2, 2, 8, 30, 60, System.currentTimeMillis());
        db.setServerId(kid, 7);
        db.setServerId(sister, 8);
        long now = System.currentTimeMillis();
        String day = DayKey.of(now, TimeZone.getDefault());
        db.enqueueUsage(kid, "com.game", day, 60_000L, now);
        db.enqueueUsage(sister, "com.game", day, 60_000L, now);
        AtomicLong lastSeven = new AtomicLong();
        // Port 0 lets the OS pick a free port, which is then passed to ApiConfig.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            boolean seven = ex.getRequestURI().getPath().contains("/7/");
            if (seven) {
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                // The regex keeps only the digits after "usedMs". It needs the whole body on one
                // line, since . does not match line breaks.
                long used = Long.parseLong(body.replaceAll(".*\"usedMs\":(\\d+).*", "$1"));
                // The monitor counts on while the first upload is under way.
                if (lastSeven.getAndSet(used) == 0) db.enqueueUsage(kid, "com.game", day, 120_000L, now);
            }
            // Every request gets HTTP 200. Only requests for server id 7 report saved 1.
            byte[] out = ("{\"code\":0,\"data\":{\"saved\":" + (seven ? 1 : 0) + "}}").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
        try {
            ApiConfig.setBaseUrl(RuntimeEnvironment.getApplication(), "http://127.0.0.1:" + server.getAddress().getPort());
            new UsageSync(RuntimeEnvironment.getApplication()).upload();
        } finally {
            server.stop(0);
        }
        // On the first request for id 7, getAndSet returns 0 and the handler queues 120,000 ms.
        // lastSeven ending at 120,000 shows a later request for 7 sent the newer value. Only the
        // sister's row, which the server never saved, may stay queued.
        assertEquals(120_000L, lastSeven.get());
        List<Db.OutboxItem> left = db.pendingUsage(10);
        assertEquals(1, left.size());
        assertEquals(sister, left.get(0).profileId);
    }

    /**
     * An 8x8 PNG is served for a content URI, and each of the two image slots picks it through an
     * activity result.
     */
    @Test public void feedbackKeepsEachPickedImageInItsSlot() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri picture = Uri.parse("content://photos/1");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStreamSupplier(picture, () -> new ByteArrayInputStream(png.toByteArray()));
        FeedbackActivity a = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        ViewGroup slots = a.findViewById(R.id.feedbackImages);
        for (int i = 0; i < 2; i++) {
            slots.getChildAt(i).performClick();
            shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(picture));
        }
        // slotFiles is filled in the background. The loop idles the main looper up to 100 times,
        // 20 ms apart, until both slots hold a file.
        File[] files = ReflectionHelpers.getField(a, "slotFiles");
        for (int i = 0; i < 100 && (files[0] == null || files[1] == null); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(files[0]);
        assertNotNull(files[1]);
    }

    /**
     * Finishes onboarding for one child until GuideActivity is started for a result. The activity
     * is then recreated and the result delivered to the new instance, which must still start
     * AppSetupActivity with that one profile id.
     */
    @Test public void onboardingGoesToAppSetupAfterRecreationDuringGuide() {
        prefs.setPin(Pin.hash("1234", "salt"), "salt");
        ActivityController<OnboardingActivity> c = Robolectric.buildActivity(OnboardingActivity.class).setup();
        c.get().findViewById(R.id.btnAddChild).performClick();
        Object form = ((List<?>) ReflectionHelpers.getField(c.get(), "forms")).get(0);
        ((EditText) ReflectionHelpers.getField(form, "name")).setText("小刚");
        ((View) ReflectionHelpers.getField(form, "done")).performClick();
        c.get().findViewById(R.id.btnStart).performClick();
        Intent guide = shadowOf(c.get()).getNextStartedActivityForResult().intent;
        assertEquals(GuideActivity.class.getName(), guide.getComponent().getClassName());

        c.recreate();
        shadowOf(c.get()).receiveResult(guide, Activity.RESULT_OK, null);
        Intent next = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(AppSetupActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getLongArrayExtra("profile_ids").length);
    }
}
