package com.pririvan.clocall;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.pririvan.clocall.config.ApiUrls;
import com.pririvan.clocall.config.AppConfig;
import com.pririvan.clocall.push.PushManager;
import com.pririvan.clocall.service.NotificationCallService;
import com.pririvan.clocall.stub.CallServer;
import com.pririvan.clocall.stub.CompanyServer;
import com.pririvan.clocall.http.HttpUtils;
import com.pririvan.clocall.util.JsonUtils;
import com.pririvan.clocall.util.KeyboardUtils;
import com.pririvan.clocall.util.PermissionRequester;
import com.pririvan.clocall.vo.LoginVO;
import com.pririvan.clocall.vo.UserInfoVO;
import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for the screen tests and the start runner: the company and call server
 * stand-ins on 127.0.0.1, the permissions the user grants, and opening each screen the app starts
 * (Robolectric records a start; the host makes the activity).
 */
public final class ScreenHost {
    public final CompanyServer company;
    public final CallServer calls;

    private ScreenHost() throws Exception {
        TestSupport.resetSingletons();
        resetAppState();
        // Robolectric makes no provider of the manifest; Picasso's gives Picasso its context.
        Robolectric.setupContentProvider(PicassoProvider.class, app().getPackageName() + ".com.squareup.picasso");
        // Robolectric makes no service for a bind; the in-call notification's one is made here.
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), NotificationCallService.class),
                Robolectric.buildService(NotificationCallService.class).create().get().onBind(null));
        company = CompanyServer.start();
        System.setProperty(ApiUrls.BASE_URL_PROPERTY, company.getBaseUrl());
        calls = CallServer.start();
    }

    public static ScreenHost start() throws Exception {
        return new ScreenHost();
    }

    public void stop() throws Exception {
        TestSupport.closeCallSocket();
        calls.stop();
        company.stop();
    }

    /** Stores a call server account as the signed-in user, as a local login leaves it. */
    public UserInfoVO sipUser(String name, String password) {
        calls.addAccount(name, password);
        UserInfoVO user = new UserInfoVO();
        user.setSipAddress(calls.getUrl());
        user.setVosUserName(name);
        user.setVosUserPws(password);
        AppConfig.getInstance().setUserInfo(user);
        return user;
    }

    /** What the company server answers a login with this password now. */
    public static LoginVO companyLogin(String companyId, String loginId, String password) throws Exception {
        String answer = HttpUtils.jsonPostBuilder().url(ApiUrls.getLoginUrl() + "?companyId=" + companyId
                + "&loginId=" + loginId + "&password=" + KeyboardUtils.encodePassword(password)).execute();
        return JsonUtils.parseObject(JsonUtils.parseResult(answer).getData(), LoginVO.class);
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void grantPermissions() {
        shadowOf(app()).grantPermissions(PermissionRequester.BASIC_PERMISSIONS);
        shadowOf(app()).grantPermissions(Manifest.permission.READ_CONTACTS);
    }

    /** Opens the activity the manifest names as the launcher. */
    public static Activity launch() throws Exception {
        return open(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
    }

    /** Opens the screen the app started last, which must be of the given type. */
    public static <T extends Activity> T next(Class<T> type) throws Exception {
        TestSupport.await(() -> shadowOf(app()).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return type.cast(open(intent));
    }

    public static Activity open(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Draws the activity's window into target/screens/NAME.png; it shows the real screen when the
     * test runs in GraphicsMode NATIVE.
     */
    public static File writePng(Activity activity, String name) throws Exception {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * The activity tracker and the push manager are process-wide; each test starts with a new
     * application, so they start empty again.
     */
    private static void resetAppState() throws Exception {
        ActivityTracker tracker = ActivityTracker.getInstance();
        for (Field field : ActivityTracker.class.getDeclaredFields()) {
            field.setAccessible(true);
            if (field.getType() == int.class) {
                field.setInt(tracker, 0);
            } else if (List.class.isAssignableFrom(field.getType())) {
                ((List<?>) field.get(tracker)).clear();
            }
        }
        Field push = PushManager.class.getDeclaredField("instance");
        push.setAccessible(true);
        push.set(null, null);
    }
}
