/*
 * Runs on the worker thread that BaseTask uses. doInBackground checks for a stored token, posts to
 * the contacts URL, unwraps the ResultVO and its data into a CompanyContactsVO, and turns each
 * employee into one row of cp_contacts columns. It then hands the whole list to
 * ContactDataSource.replaceContacts. The result is null, which BaseTask reports as a failure, when
 * there is no token, when either parse gives null, or when replaceContacts returns false.
 */
package com.pririvan.clocall.contacts;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import com.pririvan.clocall.config.ApiUrls;
import com.pririvan.clocall.config.AppConfig;
import com.pririvan.clocall.database.ContactDataSource;
import com.pririvan.clocall.database.DbContract.CpContactsColumns;
import com.pririvan.clocall.http.HttpUtils;
import com.pririvan.clocall.util.JsonUtils;
import com.pririvan.clocall.util.Logger;
import com.pririvan.clocall.util.PinyinUtils;
import com.pririvan.clocall.vo.CompanyContactsVO;
import com.pririvan.clocall.vo.ResultVO;

import java.util.ArrayList;
import java.util.List;

/**
 * Fetches the company directory with the stored token and puts it in place of cp_contacts. The
 * result is the number of rows stored. Employees outside any department go under "#".
 */
public class CompanyContactsSyncTask extends BaseTask<Context, Integer> {

    public CompanyContactsSyncTask(Context context, TaskCallback callback) {
        // Only the application context is kept, so the running task holds no reference to the
        // caller's activity.
        super(context.getApplicationContext(), callback);
    }

    @Override
    protected Integer doInBackground(Context context) throws Exception {
        // Without a token no request is sent, and the task ends as a failure.
        if (TextUtils.isEmpty(AppConfig.getInstance().getToken())) {
            Logger.warn("Company contacts need a company login");
            return null;
        }
        String response = HttpUtils.postBuilder().url(ApiUrls.getContactsUrl()).execute();
        ResultVO result = JsonUtils.parseResult(response);
        CompanyContactsVO directory = result == null ? null : JsonUtils.parseObject(result.getData(), CompanyContactsVO.class);
        if (directory == null) {
            return null;
        }
        // Department rows come first, in the server's order, followed by the employees outside any
        // department.
        ArrayList<ContentValues> rows = new ArrayList<>();
        if (directory.getDepartments() != null) {
            for (CompanyContactsVO.DepartmentsVo department : directory.getDepartments()) {
                addRows(rows, department.getName(), department.getEmployees());
            }
        }
        addRows(rows, null, directory.getEmployees());
        // The count is returned only when replaceContacts reports true. An empty directory stores
        // 0 rows and still counts as a success, since 0 is not null.
        return ContactDataSource.getInstance(context).replaceContacts(rows) ? rows.size() : null;
    }

    private static void addRows(List<ContentValues> rows, String department, List<CompanyContactsVO.EmployeesVo> employees) {
        if (employees == null) {
            return;
        }
        for (CompanyContactsVO.EmployeesVo employee : employees) {
            // A null name becomes the empty string, so the pinyin helpers always receive text.
            String name = employee.getName() == null ? "" : employee.getName();
            String[] pinyin = PinyinUtils.toPinyinPair(name);
            ContentValues values = new ContentValues();
            values.put(CpContactsColumns.NAME, name);
            values.put(CpContactsColumns.NUMBER, employee.getNumber());
            // Both a null and an empty department name are stored as "#".
            values.put(CpContactsColumns.DEPARTMENT, TextUtils.isEmpty(department) ? "#" : department);
            values.put(CpContactsColumns.IS_SHOW_NUMBER, employee.isShowNumber() ? "Y" : "N");
            values.put(CpContactsColumns.QP, pinyin[0]);
            values.put(CpContactsColumns.JP, pinyin[1]);
            // Both digit columns come from the same pinyin pair as QP and JP, through toT9Digits,
            // and ALPHA takes the first letter of pinyin[0].
            values.put(CpContactsColumns.QP_NUM, PinyinUtils.toT9Digits(pinyin[0]));
            values.put(CpContactsColumns.JP_NUM, PinyinUtils.toT9Digits(pinyin[1]));
            values.put(CpContactsColumns.ALPHA, PinyinUtils.firstLetter(pinyin[0]));
            rows.add(values);
        }
    }
}
