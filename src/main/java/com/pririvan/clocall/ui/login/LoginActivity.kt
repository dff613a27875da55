/*
 * Shows company login and local login as pages of a view pager with a tab indicator. Its static
 * logout routine clears the session, closes every tracked activity and reopens this screen.
 */
package com.pririvan.clocall.ui.login

import android.content.Intent
import com.pririvan.clocall.ActivityTracker
import com.pririvan.clocall.App
import com.pririvan.clocall.R
import com.pririvan.clocall.config.ApiUrls
import com.pririvan.clocall.config.AppConfig
import com.pririvan.clocall.database.ContactDatabaseUtils
import com.pririvan.clocall.ext.bindMagicIndicator
import com.pririvan.clocall.ext.setupViewPager
import com.pririvan.clocall.http.HttpUtils
import com.pririvan.clocall.http.StringCallback
import com.pririvan.clocall.push.PushManager
import com.pririvan.clocall.ui.base.BaseActivity
import com.pririvan.clocall.ui.base.BaseFragment
import com.pririvan.clocall.util.BackPressHelper
import com.pririvan.clocall.viewmode.DmClientViewMode
import kotlinx.android.synthetic.main.activity_login.*

class LoginActivity : BaseActivity() {
    // Page order must match mTitles: index 0 is company login and index 1 is local login.
    private val mFragments = arrayOf<BaseFragment>(
        CompanyLoginFragment(),
        LocalLoginFragment()
    )

    // Lazy because getString needs the activity's resources, which are not available while fields
    // are initialised at construction.
    private val mTitles by lazy {
        arrayOf(
            getString(R.string.company_login),
            getString(R.string.local_login)
        )
    }

    override fun initView() {
        view_pager.setupViewPager(this, mFragments)
        magic_indicator.bindMagicIndicator(view_pager, mTitles) {}
    }

    override fun onBackPressed() {
        // If the helper does not consume the press, the task goes to the background instead of
        // finishing, so the login screen is still there on return.
        if(!BackPressHelper.handleBackPress(this)){
            moveTaskToBack(true)
        }
    }

    override fun layoutId() = R.layout.activity_login


    companion object{
        fun logoutAndRestart() {
            val appConfig = AppConfig.getInstance()
            if (appConfig.hasUserInfo() && appConfig.userInfo.sIsCompanyUser()) {
                // The callback is empty, so a failed logout request does not block the local
                // cleanup that follows.
                HttpUtils.postBuilder().url(ApiUrls.getLogoutUrl()).execute(object : StringCallback() {})
            }
            PushManager.getInstance().unregisterPush()

            App.instance().apply {
                appViewModelProvider[DmClientViewMode::class.java].run {
                    logout()
                    onClear()
                }
                ContactDatabaseUtils.clearCompanyContacts()

                // Taken before finishAllActivities, because this activity is the context that
                // starts the new login screen afterwards.
                val topActivity = ActivityTracker.getInstance().topActivity

                AppConfig.getInstance().clearAll()
                ActivityTracker.getInstance().finishAllActivities()

                val intent = Intent(this, LoginActivity::class.java)
                topActivity.startActivity(intent)
            }
        }
    }
}
