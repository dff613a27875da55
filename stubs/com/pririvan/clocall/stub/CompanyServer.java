/*
 * Serves a company login and directory API from memory for the app to run against. Each path is
 * registered through route, which calls its handler and wraps the result in the envelope; a thrown
 * Failure becomes both the HTTP status and the resultCode, and success sends 200 (setPassword and
 * logout return null as their data). Accounts are keyed by companyId and loginId joined with '/'.
 * Login stores a random token in sessions, and session looks that token up from the Authorization
 * header on each later call. provisionOn must be called before addUser for a user to get call
 * server credentials.
 */
package com.pririvan.clocall.stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the company server, which can't be had: a small HTTP server on 127.0.0.1 that keeps
 * its users in memory. A user logs in with companyId, loginId and the MD5 of the password and gets
 * a token; the login says firstLogin until the user sets a password with that token. With a valid
 * token it sets the password, logs out (the token then stops working), and gives the user's info
 * (with the user's call server account, once it provisions users on a call server) and the
 * company's directory. Every answer is a ResultVO envelope
 * {"resultCode","resultMsg","data"}; resultCode "0" is success.
 * Point the app at it with the system property clocall.api.url = {@link #getBaseUrl()}.
 */
public class CompanyServer {
    private static final String TOKEN_HEADER = "Authorization";

    private final HttpServer server;
    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private final Map<String, Account> sessions = new ConcurrentHashMap<>();
    private CallServer callServer;

    private static class Account {
        String id, companyId, loginId, passwordMd5, name, number, department, pushToken, pushProvider, sipPwd;
        boolean showNumber, firstLogin = true;
        long createTime = System.currentTimeMillis();
    }

    private static class Failure extends Exception {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private interface Handler {
        Object handle(HttpExchange exchange) throws Failure, IOException;
    }

    private CompanyServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        route("/api/login", this::login);
        route("/api/setPassword", exchange -> {
            Account account = session(exchange);
            String password = form(exchange).get("password");
            if (password == null || password.isEmpty()) {
                throw new Failure(400, "No password");
            }
            account.passwordMd5 = password;
            account.firstLogin = false;
            return null;
        });
        route("/api/logout", exchange -> {
            sessions.remove(token(exchange));
            return null;
        });
        route("/api/userInfo", exchange -> userInfo(session(exchange)));
        route("/api/contacts", exchange -> directory(session(exchange).companyId));
    }

    /**
     * Starts a server on a free port of 127.0.0.1.
     */
    public static CompanyServer start() throws IOException {
        CompanyServer companyServer = new CompanyServer();
        companyServer.server.start();
        return companyServer;
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Users added from now on get an account on this call server: their number, with a password of
     * its own.
     */
    public void provisionOn(CallServer callServer) {
        this.callServer = callServer;
    }

    /**
     * Adds a user of a company with its first password; an empty department puts the user outside
     * any department.
     */
    public void addUser(String companyId, String loginId, String password, String name, String number,
                        String department, boolean showNumber) {
        Account account = new Account();
        account.id = String.valueOf(accounts.size() + 1);
        account.companyId = companyId;
        account.loginId = loginId;
        account.passwordMd5 = md5(password);
        account.name = name;
        account.number = number;
        account.department = department;
        account.showNumber = showNumber;
        if (callServer != null) {
            account.sipPwd = UUID.randomUUID().toString();
            callServer.addAccount(number, account.sipPwd);
        }
        accounts.put(companyId + "/" + loginId, account);
    }

    private void route(String path, Handler handler) {
        server.createContext(path, exchange -> {
            int status = 200;
            Map<String, Object> envelope = new LinkedHashMap<>();
            try {
                Object data = handler.handle(exchange);
                envelope.put("resultCode", "0");
                envelope.put("resultMsg", "ok");
                envelope.put("data", data);
            } catch (Failure failure) {
                status = failure.status;
                envelope.put("resultCode", String.valueOf(failure.status));
                envelope.put("resultMsg", failure.getMessage());
            }
            byte[] body = JSON.toJSONString(envelope).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    private Object login(HttpExchange exchange) throws Failure, IOException {
        Map<String, String> query = decode(exchange.getRequestURI().getRawQuery());
        Account account = accounts.get(query.get("companyId") + "/" + query.get("loginId"));
        // The password parameter must be the lowercase 32-digit hex MD5 that md5 produces, because
        // it is compared to the stored value as a plain string.
        if (account == null || !account.passwordMd5.equals(query.get("password"))) {
            throw new Failure(401, "Wrong company, account or password");
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JSONObject push = body.isEmpty() ? new JSONObject() : JSON.parseObject(body);
        account.pushToken = push.getString("pushToken");
        account.pushProvider = push.getString("pushProvider");
        String token = UUID.randomUUID().toString();
        sessions.put(token, account);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("token", token);
        data.put("firstLogin", account.firstLogin);
        return data;
    }

    private Map<String, Object> userInfo(Account account) {
        Map<String, Object> company = new LinkedHashMap<>();
        company.put("id", account.companyId);
        company.put("name", account.companyId);
        Map<String, Object> user = new LinkedHashMap<>();
        user.put("id", account.id);
        user.put("name", account.name);
        user.put("company", company);
        if (account.department != null && !account.department.isEmpty()) {
            List<String> departments = departmentNames(account.companyId);
            Map<String, Object> department = new LinkedHashMap<>();
            // A department id is its position in departmentNames plus one. That list follows the
            // iteration order of the accounts ConcurrentHashMap, not the order users were added:
            // if Sales is met first and Support second, Support gets id 2.
            department.put("id", departments.indexOf(account.department) + 1);
            department.put("name", account.department);
            user.put("department", department);
        }
        user.put("createTime", String.valueOf(account.createTime));
        user.put("currentPushToken", account.pushToken);
        user.put("currentPushProvider", account.pushProvider);
        if (account.sipPwd != null) {
            user.put("sipIp", callServer.getUrl());
            user.put("sipId", account.number);
            user.put("sipPwd", account.sipPwd);
        }
        return user;
    }

    private List<String> departmentNames(String companyId) {
        List<String> names = new ArrayList<>();
        for (Account account : accounts.values()) {
            if (account.companyId.equals(companyId) && account.department != null && !account.department.isEmpty()
                    && !names.contains(account.department)) {
                names.add(account.department);
            }
        }
        return names;
    }

    private Map<String, Object> directory(String companyId) {
        Map<String, List<Map<String, Object>>> byDepartment = new LinkedHashMap<>();
        List<Map<String, Object>> outside = new ArrayList<>();
        for (Account account : accounts.values()) {
            if (!account.companyId.equals(companyId)) {
                continue;
            }
            Map<String, Object> employee = new LinkedHashMap<>();
            employee.put("name", account.name);
            employee.put("number", account.number);
            employee.put("showNumber", account.showNumber);
            if (account.department == null || account.department.isEmpty()) {
                outside.add(employee);
            } else {
                byDepartment.computeIfAbsent(account.department, name -> new ArrayList<>()).add(employee);
            }
        }
        List<Map<String, Object>> departments = new ArrayList<>();
        for (Map.Entry<String, List<Map<String, Object>>> entry : byDepartment.entrySet()) {
            Map<String, Object> department = new LinkedHashMap<>();
            department.put("name", entry.getKey());
            department.put("employees", entry.getValue());
            departments.add(department);
        }
        Map<String, Object> directory = new LinkedHashMap<>();
        directory.put("departments", departments);
        directory.put("employees", outside);
        return directory;
    }

    private String token(HttpExchange exchange) {
        return exchange.getRequestHeaders().getFirst(TOKEN_HEADER);
    }

    private Account session(HttpExchange exchange) throws Failure {
        String token = token(exchange);
        Account account = token == null ? null : sessions.get(token);
        if (account == null) {
            throw new Failure(401, "Not logged in");
        }
        return account;
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        return decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    }

    private static Map<String, String> decode(String encoded) {
        Map<String, String> values = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) {
            return values;
        }
        for (String pair : encoded.split("&")) {
            int equals = pair.indexOf('=');
            String key = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            values.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return values;
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
