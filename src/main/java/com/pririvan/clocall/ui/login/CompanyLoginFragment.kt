/*
 * Signs in with a company number, account and password, letting the push token decide when the
 * request is sent. The login button's callback, wired through the base class's init, shows
 * progress and subscribes to the client view model's push-token LiveData. Each token emitted calls
 * fetchHttpToken, which POSTs the token as body params and the form fields as URL query values. A
 * reply with isFirstLogin set opens the password-change screen with the token as an extra.
 * Otherwise the token is stored as the authorization and the main screen opens.
 */
package com.pririvan.clocall.ui.login

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.lifecycle.Observer
import com.pririvan.clocall.R
import com.pririvan.clocall.config.ApiUrls
import com.pririvan.clocall.config.AppConfig
import com.pririvan.clocall.ext.dismissProgress
import com.pririvan.clocall.ext.showProgress
import com.pririvan.clocall.http.ApiException2
import com.pririvan.clocall.http.HttpUtils
import com.pririvan.clocall.http.JsonCallback
import com.pririvan.clocall.ui.main.MainActivity
import com.pririvan.clocall.util.KeyboardUtils
import com.pririvan.clocall.util.Logger
import com.pririvan.clocall.util.ToastUtils
import com.pririvan.clocall.view.LoginEditText
import com.pririvan.clocall.vo.LoginVO
import com.pririvan.clocall.vo.PushTokenVO
import java.util.TreeMap

class CompanyLoginFragment: BaseLoginFragment() {

    private val pushTokenObserver = Observer<PushTokenVO> { data ->
        Logger.log("CompanyLogin，PushData token= ${data?.token}, type= ${data?.type}")
        fetchHttpToken(data)
    }

    override fun layoutId() = R.layout.fragment_company_login

    override fun initView(view: View, bundle: Bundle?) {
        val companyNumberEt = requireView().findViewById<LoginEditText>(R.id.company_number_et)
        init(mLoginViewMode, requireView().findViewById<LoginEditText>(R.id.account_et), requireView().findViewById<LoginEditText>(R.id.pws_et), companyNumberEt, requireView().findViewById<Button>(R.id.btn_login)) {
            showProgress()
            // Removing first makes the re-added observer count as new, so LiveData redelivers the
            // current token and each button press sends a fresh login instead of being ignored as
            // an already-attached observer.
            mDmClientViewMode.mPushToken.removeObserver(pushTokenObserver)
            mDmClientViewMode.mPushToken.observe(viewLifecycleOwner, pushTokenObserver)
        }
    }

    private fun fetchHttpToken(data: PushTokenVO) {
        // The TreeMap sorts params by key, and when the token is null or empty the map stays
        // empty, so the login is posted with no push fields.
        val tMap: MutableMap<String, Any> = TreeMap()
        if (!data.token.isNullOrEmpty()) {
            tMap["pushToken"] = data.token!!
            tMap["pushProvider"] = data.type
        }

        val params = tMap
        val loginUrl: String = "${ApiUrls.getLoginUrl()}" +
                "?companyId=${requireView().findViewById<LoginEditText>(R.id.company_number_et).text}" +
                "&loginId=${requireView().findViewById<LoginEditText>(R.id.account_et).text}" +
                "&password=${KeyboardUtils.encodePassword(requireView().findViewById<LoginEditText>(R.id.pws_et).text)}"
        HttpUtils.jsonPostBuilder()
            .params(params)
            .url(loginUrl)
            .execute(object: JsonCallback<LoginVO>(LoginVO::class.java) {

                // Runs after both success and error, closing the progress shown when the button
                // was pressed.
                override fun onFinish() {
                    dismissProgress()
                }

                override fun onError(apiException: ApiException2?) {
                    ToastUtils.showShort(apiException?.message)
                }

                override fun onData(data: LoginVO?) {
                    Logger.log("CompanyLogin，HttpToken token= ${data}}")
                    if (data == null) {
                        ToastUtils.showShortRes(R.string.request_failed)
                        return
                    }
                    // A first login does not store the token; it is passed only to
                    // ModifyPwsActivity.
                    if (!data.isFirstLogin) {
                        AppConfig.getInstance().setAuthorization(data.token)
                        startActivity(Intent(mContext, MainActivity::class.java))
                    } else {
                        val intent = Intent(mContext, ModifyPwsActivity::class.java)
                        intent.putExtra("token", data.token)
                        startActivity(intent)
                    }
                }
            })
    }
}
