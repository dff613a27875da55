/*
 * Signs in by registering directly with a SIP server instead of calling the login API. The button
 * callback shows progress and calls register on the client view model with the address, account
 * and password fields. It attaches one observer to mRegisterState for the current view. On
 * Connected, those same field values are saved as user info and the main screen opens. On Failure,
 * the state text is shown and the client is logged out.
 */
package com.pririvan.clocall.ui.login

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.lifecycle.Observer
import app.lorveno.call.CallClient
import com.pririvan.clocall.R
import com.pririvan.clocall.config.AppConfig
import com.pririvan.clocall.ext.dismissProgress
import com.pririvan.clocall.ext.showProgress
import com.pririvan.clocall.ui.main.MainActivity
import com.pririvan.clocall.util.Logger
import com.pririvan.clocall.util.ToastUtils
import com.pririvan.clocall.view.LoginEditText
import com.pririvan.clocall.vo.UserInfoVO

class LocalLoginFragment: BaseLoginFragment() {

    /**
     * True while an mRegisterState observer is attached for the current view; reset in
     * onDestroyView.
     */
    private var sIsObserve: Boolean = false

    override fun layoutId() = R.layout.fragment_local_login

    override fun initView(view: View, bundle: Bundle?) {
        val ipAddressEt = requireView().findViewById<LoginEditText>(R.id.ip_address)
        init(mLoginViewMode, requireView().findViewById<LoginEditText>(R.id.account_et), requireView().findViewById<LoginEditText>(R.id.pws_et), ipAddressEt, requireView().findViewById<Button>(R.id.btn_login)) {
            showProgress()
            Logger.log("LocalLoginFragment, showProgress")
            mDmClientViewMode.register(requireView().findViewById<LoginEditText>(R.id.ip_address).text, requireView().findViewById<LoginEditText>(R.id.account_et).text, requireView().findViewById<LoginEditText>(R.id.pws_et).text)
            // Without this guard, each press would add another observer, and one Connected state
            // would start MainActivity once per press.
            if (!sIsObserve) {
                sIsObserve = true
                mDmClientViewMode.mRegisterState.observe(viewLifecycleOwner, Observer { data ->
                    Logger.log("LocalLoginFragment, sdk register： $data")
                    // Progress closes on every state emitted, including states other than
                    // Connected and Failure.
                    dismissProgress()
                    if (data == CallClient.ConnectionState.Connected) {
                        val vo = UserInfoVO()
                        vo.setSipAddress(requireView().findViewById<LoginEditText>(R.id.ip_address).text)
                        vo.setVosUserName(requireView().findViewById<LoginEditText>(R.id.account_et).text)
                        vo.setVosUserPws(requireView().findViewById<LoginEditText>(R.id.pws_et).text)
                        AppConfig.getInstance().setUserInfo(vo)
                        startActivity(Intent(mContext, MainActivity::class.java))
                    } else if (data == CallClient.ConnectionState.Failure) {
                        ToastUtils.showShort(data.state)
                        mDmClientViewMode.logout()
                    }
                })
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The observer dies with viewLifecycleOwner, so a recreated view must be able to attach a
        // new one.
        sIsObserve = false
    }
}
