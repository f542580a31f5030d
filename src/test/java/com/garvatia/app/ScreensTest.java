package com.garvatia.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.garvatia.app.core.AccessPolicy;
import com.garvatia.app.data.Db;
import com.garvatia.app.data.Prefs;
import com.garvatia.app.net.TokenStore;
import com.garvatia.app.ui.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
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

    private Intent intent(Class<?> type) { return new Intent(RuntimeEnvironment.getApplication(), type); }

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
                Activity a = Robolectric.buildActivity(activityClass(screen), screen).setup().get();
                ViewGroup content = a.findViewById(android.R.id.content);
                assertTrue(screen.getComponent().getShortClassName(), content.getChildCount() > 0);
                if (screen.getComponent().getClassName().equals(MainActivity.class.getName()))
                    primaries.add(ThemeManager.color(a, R.attr.ktPrimary));
            }
        }
        assertEquals(3, primaries.size());
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void radioGroups(ViewGroup v, List<RadioGroup> out) {
        for (int i = 0; i < v.getChildCount(); i++) {
            if (v.getChildAt(i) instanceof RadioGroup) out.add((RadioGroup) v.getChildAt(i));
            else if (v.getChildAt(i) instanceof ViewGroup) radioGroups((ViewGroup) v.getChildAt(i), out);
        }
    }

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
        groups.get(0).getChildAt(2).performClick();
        groups.get(1).getChildAt(0).performClick();
        a.findViewById(R.id.btnSetupDone).performClick();

        assertEquals(Integer.valueOf(AccessPolicy.POLICY_ALLOWED), db.appPolicies(kid).get("com.example.game"));
        assertEquals(Integer.valueOf(AccessPolicy.POLICY_BLOCKED), db.appPolicies(sister).get("com.example.game"));
        assertTrue(prefs.setupDone());
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void accountSecurityShowsPhoneUntilLogout() throws Exception {
        DeviceKeyStore.install();
        new TokenStore(RuntimeEnvironment.getApplication()).save("header.payload.sig", "", "13800000001");
        AccountSecurityActivity a = Robolectric.buildActivity(AccountSecurityActivity.class).setup().get();
        TextView phone = a.findViewById(R.id.accountPhone);
        assertEquals("家长账号：13800000001", phone.getText().toString());
        a.findViewById(R.id.btnLogout).performClick();
        for (int i = 0; i < 100 && !phone.getText().toString().equals("未登录"); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("未登录", phone.getText().toString());
    }
}
