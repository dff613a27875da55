/*
 * Checks the company directory sync against a local company server holding three users of company
 * c1 and one of c2. Before each test, user wang of c1 logs in, and the returned token becomes the
 * app's authorization. sync runs the scheduler with a callback and waits on the main looper for
 * the result. The stored directory is read back through BsContactLoader, grouped by department, or
 * as one search-result group when a query is given.
 */
package com.pririvan.clocall.contacts;

import android.app.Application;

import com.pririvan.clocall.TestSupport;
import com.pririvan.clocall.config.ApiUrls;
import com.pririvan.clocall.config.AppConfig;
import com.pririvan.clocall.database.BsContactLoader;
import com.pririvan.clocall.http.HttpUtils;
import com.pririvan.clocall.stub.CompanyServer;
import com.pririvan.clocall.util.JsonUtils;
import com.pririvan.clocall.util.KeyboardUtils;
import com.pririvan.clocall.vo.BsContactEntity;
import com.pririvan.clocall.vo.LoginVO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CompanyContactsSyncTaskTest {
    private Application app;
    private CompanyServer server;
    /**
     * Null until the sync callback reports, then whether the sync succeeded; sync clears it first
     * so that an earlier result cannot end the wait.
     */
    private Boolean synced;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        app = RuntimeEnvironment.getApplication();
        server = CompanyServer.start();
        server.addUser("c1", "wang", "pw", "王五", "8001", "Sales", true);
        server.addUser("c1", "zhao", "pw", "赵六", "8002", "Sales", false);
        server.addUser("c1", "qian", "pw", "钱七", "8003", "", true);
        server.addUser("c2", "sun", "pw", "孙八", "9001", "Sales", true);
        System.setProperty(ApiUrls.BASE_URL_PROPERTY, server.getBaseUrl());
        // The password is sent encoded by KeyboardUtils, and the answer's data is parsed as a
        // LoginVO to get its token.
        String login = HttpUtils.jsonPostBuilder()
                .url(ApiUrls.getLoginUrl() + "?companyId=c1&loginId=wang&password=" + KeyboardUtils.encodePassword("pw"))
                .execute();
        AppConfig.getInstance().setAuthorization(
                JsonUtils.parseObject(JsonUtils.parseResult(login).getData(), LoginVO.class).getToken());
    }

    @After
    public void tearDown() {
        // Clears the base url so that no later test reaches this stopped server.
        System.clearProperty(ApiUrls.BASE_URL_PROPERTY);
        server.stop();
    }

    private void sync() throws InterruptedException {
        synced = null;
        ContactUpdateScheduler.runWithCallback(app, (task, success) -> synced = success);
        TestSupport.await(() -> synced != null);
    }

    private static Map<String, List<String>> names(HashMap<String, ArrayList<BsContactEntity>> groups) {
        // A TreeMap sorts group names, so the printed text is stable: "#" sorts before "Sales",
        // while members keep the loader's order.
        Map<String, List<String>> names = new TreeMap<>();
        groups.forEach((group, members) -> {
            List<String> list = new ArrayList<>();
            members.forEach(member -> list.add(member.getName()));
            names.put(group, list);
        });
        return names;
    }

    @Test
    public void directoryIsStoredByDepartmentAndSearchable() throws Exception {
        sync();
        assertTrue(synced);

        BsContactLoader all = new BsContactLoader(app, "");
        // sun of company c2 is left out, and qian, whose department is empty, lands in the "#"
        // group, which is listed after Sales.
        assertEquals(List.of("Sales", "#"), all.getGroups());
        assertEquals("{#=[钱七], Sales=[王五, 赵六]}", names(all.loadInBackground()).toString());
        // 赵六's number is hidden, so a number search passes him by
        assertEquals("{Search results=[钱七, 王五]}", names(new BsContactLoader(app, "800").loadInBackground()).toString());
        // "ww" matches the pinyin initials of 王五 (wang wu), "zhaoliu" the full pinyin of 赵六, and
        // "钱" a character of the name.
        assertEquals("{Search results=[王五]}", names(new BsContactLoader(app, "ww").loadInBackground()).toString());
        assertEquals("{Search results=[赵六]}", names(new BsContactLoader(app, "zhaoliu").loadInBackground()).toString());
        assertEquals("{Search results=[钱七]}", names(new BsContactLoader(app, "钱").loadInBackground()).toString());
    }

    @Test
    public void syncFailsAfterLogoutAndKeepsTheDirectory() throws Exception {
        sync();
        // After this logout the stored token no longer works on the server, so the second sync
        // reports false.
        HttpUtils.postBuilder().url(ApiUrls.getLogoutUrl()).execute();

        sync();

        assertFalse(synced);
        // The three c1 contacts from the first sync are still stored after the failed one.
        assertEquals(3, new BsContactLoader(app, "").loadInBackground().values().stream().mapToInt(List::size).sum());
    }
}
