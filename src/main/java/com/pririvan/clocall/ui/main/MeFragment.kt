/*
 * Fills three rows from the stored user info, each left empty when no user is stored, and hands
 * logout to LoginActivity.
 */
package com.pririvan.clocall.ui.main

import android.os.Bundle
import android.view.View
import com.pririvan.clocall.R
import com.pririvan.clocall.config.AppConfig
import com.pririvan.clocall.ui.base.BaseFragment
import com.pririvan.clocall.ui.login.LoginActivity
import com.pririvan.clocall.view.HorizontalView
import com.pririvan.clocall.view.MeFragmentEditText

/**
 * The "me" page: the stored call server settings, and logout.
 */
class MeFragment : BaseFragment() {

    override fun layoutId() = R.layout.fragment_me

    override fun initView(view: View, savedInstanceState: Bundle?) {
        val user = AppConfig.getInstance().userInfo
        view.findViewById<MeFragmentEditText>(R.id.me_server).setRightText(user?.sipAddress)
        view.findViewById<MeFragmentEditText>(R.id.me_account).setRightText(user?.vosUserName)
        view.findViewById<MeFragmentEditText>(R.id.me_password).apply {
            setRightText(user?.vosUserPws)
            // The password row masks its text instead of showing it.
            setNeedHideText(true)
        }
        view.findViewById<HorizontalView>(R.id.logout_view).setOnClickListener {
            // LoginActivity.logoutAndRestart does all of the logout; this page keeps no state of
            // its own to clear.
            LoginActivity.logoutAndRestart()
        }
    }
}
