package com.pririvan.clocall.ui.main

import android.os.Bundle
import androidx.viewpager.widget.ViewPager
import app.lorveno.call.CallClient
import com.pririvan.clocall.R
import com.pririvan.clocall.config.ApiUrls
import com.pririvan.clocall.config.AppConfig
import com.pririvan.clocall.contacts.ContactUpdateScheduler
import com.pririvan.clocall.ext.bindMagicIndicator
import com.pririvan.clocall.ext.getCallViewModel
import com.pririvan.clocall.ext.setupViewPager
import com.pririvan.clocall.http.HttpUtils
import com.pririvan.clocall.http.StringCallback
import com.pririvan.clocall.push.PushManager
import com.pririvan.clocall.ui.base.BaseActivity
import com.pririvan.clocall.ui.base.BaseFragment
import com.pririvan.clocall.ui.main.callLog.CallLogFragment
import com.pririvan.clocall.ui.main.contact.ContactFragment
import com.pririvan.clocall.util.BackPressHelper
import com.pririvan.clocall.util.JsonUtils
import com.pririvan.clocall.util.PermissionRequester
import com.pririvan.clocall.vo.CompanyUserVO
import net.lucode.hackware.magicindicator.MagicIndicator

/**
 * The main screen: contacts, call log and "me" pages under tabs; it opens on the call log.
 */
class MainActivity : BaseActivity() {

    private val mFragments = arrayOf<BaseFragment>(ContactFragment(), CallLogFragment(), MeFragment())

    private val mTitles by lazy {
        arrayOf(getString(R.string.contacts), getString(R.string.call_log), getString(R.string.tab_me))
    }

    /** The page shown; the call log is page 1. */
    val curViewPagerPos: Int
        get() = findViewById<ViewPager>(R.id.main_view_pager).currentItem

    override fun layoutId() = R.layout.activity_main

    override fun initView() {
        val viewPager = findViewById<ViewPager>(R.id.main_view_pager)
        viewPager.setupViewPager(this, mFragments)
        viewPager.currentItem = 1
        findViewById<MagicIndicator>(R.id.main_tabs).bindMagicIndicator(viewPager, mTitles) {}
    }

    override fun initData(savedInstanceState: Bundle?) {
        // A stored call server account logs in on start, unless the login screen just did.
        val user = AppConfig.getInstance().userInfo
        val viewModel = getCallViewModel()
        if (user != null && !(user.sipAddress.isNullOrEmpty() && user.dmAddress.isNullOrEmpty())
            && viewModel.mRegisterState.value != CallClient.ConnectionState.Connected) {
            viewModel.registerWithLogin()
        }
        // A company user's call server account and company come from the company server.
        if (user != null && user.sIsCompanyUser()) {
            fetchUserInfo()
        }
        // Vendors other than Huawei wake the app for a call through its notification listener.
        PushManager.getInstance().checkNotificationListener(this)
        // The app's copy of the phone's contacts is brought up to date whenever main opens.
        if (PermissionRequester.hasContactsPermission(this)) {
            ContactUpdateScheduler.updateContacts(this)
        }
    }

    private fun fetchUserInfo() {
        HttpUtils.postBuilder().url(ApiUrls.getUserInfoUrl()).execute(object : StringCallback() {
            override fun onSuccess(response: String?) {
                val info = JsonUtils.parseObject(JsonUtils.parseResult(response)?.data, CompanyUserVO::class.java) ?: return
                val user = AppConfig.getInstance().userInfo ?: return
                user.sipAddress = info.sipIp
                user.vosUserName = info.sipId
                user.vosUserPws = info.sipPwd
                user.voiceMail = info.voiceMail
                user.name = info.name
                user.company = info.company
                AppConfig.getInstance().userInfo = user
                getCallViewModel().registerWithLogin()
            }
        })
    }

    override fun onBackPressed() {
        if (!BackPressHelper.handleBackPress(this)) {
            moveTaskToBack(true)
        }
    }
}
