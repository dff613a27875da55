/*
 * Drives login, first-password and logout requests through HttpUtils against a local CompanyServer
 * stub. setUp points ApiUrls at the stub through a system property, and tearDown clears it.
 * Requests are asynchronous: an Answer callback records the order of callbacks and the result, and
 * the helpers block until onFinish has run. The stub holds one user in company c1, whose first
 * login is flagged so that a new password must be set.
 */
package com.pririvan.clocall.http;

import com.pririvan.clocall.TestSupport;
import com.pririvan.clocall.config.ApiUrls;
import com.pririvan.clocall.config.AppConfig;
import com.pririvan.clocall.stub.CompanyServer;
import com.pririvan.clocall.util.KeyboardUtils;
import com.pririvan.clocall.util.Utils;
import com.pririvan.clocall.vo.LoginVO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;
import java.util.TreeMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Company login, first password and logout, as the login screens call them.
 */
@RunWith(RobolectricTestRunner.class)
public class CompanyAccountTest {
    private CompanyServer server;

    /**
     * What a request told its callback, in order.
     */
    private static class Answer extends JsonCallback<LoginVO> {
        /**
         * The callbacks append in the order they fire, giving "start data finish" on success and
         * "start error finish" on failure.
         */
        final StringBuilder events = new StringBuilder();
        LoginVO data;
        ApiException2 error;
        /**
         * Set last, in onFinish. The helpers poll this flag, so once it is true the data or error
         * field already holds the outcome.
         */
        boolean finished;

        Answer() {
            super(LoginVO.class);
        }

        @Override
        public void onStart() {
            events.append("start ");
        }

        @Override
        public void onData(LoginVO data) {
            events.append("data ");
            this.data = data;
        }

        @Override
        public void onError(ApiException2 e) {
            events.append("error ");
            error = e;
        }

        @Override
        public void onFinish() {
            events.append("finish");
            finished = true;
        }
    }

    @Before
    public void setUp() throws Exception {
        server = CompanyServer.start();
        server.addUser("c1", "alice", "first1", "Alice", "8001", "Sales", true);
        // Set before any request so that ApiUrls builds its URLs on the stub's address; tearDown
        // clears it so the address does not carry into other tests.
        System.setProperty(ApiUrls.BASE_URL_PROPERTY, server.getBaseUrl());
    }

    @After
    public void tearDown() {
        System.clearProperty(ApiUrls.BASE_URL_PROPERTY);
        server.stop();
    }

    /**
     * Company, account and encoded password go in the query string, while the push token and
     * provider go as the JSON body. The TreeMap keeps the body keys in sorted order.
     */
    private Answer login(String password) throws InterruptedException {
        Map<String, Object> params = new TreeMap<>();
        params.put("pushToken", "push-1");
        params.put("pushProvider", "xiaomi");
        Answer answer = new Answer();
        HttpUtils.jsonPostBuilder().params(params)
                .url(ApiUrls.getLoginUrl() + "?companyId=c1&loginId=alice&password=" + KeyboardUtils.encodePassword(password))
                .execute(answer);
        TestSupport.await(() -> answer.finished);
        return answer;
    }

    /**
     * Posts form parameters with the given token, or with none when it is null, and waits for the
     * callback to finish.
     */
    private Answer post(String url, Map<String, String> params, String token) throws InterruptedException {
        Answer answer = new Answer();
        HttpUtils.postBuilder().params(params).token(token).url(url).execute(answer);
        TestSupport.await(() -> answer.finished);
        return answer;
    }

    @Test
    public void firstLoginSetsAPasswordThenLogsInAndOut() throws Exception {
        Answer first = login("first1");
        assertEquals("start data finish", first.events.toString());
        assertTrue(first.data.isFirstLogin());

        Map<String, String> password = new TreeMap<>();
        // The new password is sent as its md5. The later login with "secret99" succeeds only
        // because the stub accepts this value when login sends KeyboardUtils.encodePassword of the
        // same text.
        password.put("password", Utils.md5("secret99"));
        assertNull(post(ApiUrls.getSetPwdUrl(), password, first.data.getToken()).error);

        // Once the new password is set, the first password is refused with the stub's message.
        assertEquals("Wrong company, account or password", login("first1").error.getMessage());
        Answer second = login("secret99");
        assertFalse(second.data.isFirstLogin());
        // Storing the token in AppConfig is enough for getUserInfo to report a company user.
        AppConfig.getInstance().setAuthorization(second.data.getToken());
        assertTrue(AppConfig.getInstance().getUserInfo().sIsCompanyUser());

        // Logout is posted with no explicit token. Afterwards the token from the second login is
        // refused with "Not logged in".
        assertNull(post(ApiUrls.getLogoutUrl(), new TreeMap<>(), null).error);
        assertEquals("Not logged in", post(ApiUrls.getSetPwdUrl(), password, second.data.getToken()).error.getMessage());
    }

    @Test
    public void wrongPasswordIsAnErrorWithTheServersMessage() throws Exception {
        Answer answer = login("wrong");
        assertEquals("start error finish", answer.events.toString());
        assertEquals("Wrong company, account or password", answer.error.getMessage());
    }

    @Test
    public void unreachableServerIsAnError() throws Exception {
        // The stub is stopped before the request, so the request cannot connect. The callback
        // still runs onStart, onError and onFinish in turn, which lets login() stop waiting.
        server.stop();
        Answer answer = login("first1");
        assertEquals("start error finish", answer.events.toString());
    }
}
