/*
 * Sets a new password for the account behind a token passed in the launching intent, then opens
 * the main screen. Two text watchers enable the done button only while both fields hold the same
 * text of 6 to 15 characters. A click posts the MD5 of the password together with the token and
 * shows progress until the request ends. The token is stored only if the request succeeds.
 */
package com.pririvan.clocall.ui.login

import android.content.Intent
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import com.pririvan.clocall.R
import com.pririvan.clocall.config.ApiUrls
import com.pririvan.clocall.config.AppConfig
import com.pririvan.clocall.ext.dismissProgress
import com.pririvan.clocall.ext.showProgress
import com.pririvan.clocall.http.ApiException2
import com.pririvan.clocall.http.HttpUtils
import com.pririvan.clocall.http.StringCallback
import com.pririvan.clocall.ui.base.BaseActivity
import com.pririvan.clocall.ui.main.MainActivity
import com.pririvan.clocall.util.ToastUtils
import com.pririvan.clocall.util.Utils
import kotlinx.android.synthetic.main.activity_pwd_init.*
import java.util.TreeMap

class ModifyPwsActivity : BaseActivity() {
    override fun onBackPressed() {
        // Back press is ignored on this screen
    }

    override fun initView() {
        edit_pwd.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                val input = s?.toString()
                // Example: "abc123" in both fields enables the button, while "abc12" (5
                // characters) or a different confirm text disables it. The other watcher applies
                // the same rule, so editing either field re-checks the pair.
                btn_done.isEnabled =
                    !(input == null || input.isEmpty() || input.length < 6 || input.length > 15 ||
                            !TextUtils.equals(
                                input,
                                edit_pwd_confirm.text.toString()
                            ))
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        })
        edit_pwd_confirm.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                val input = s?.toString()
                btn_done.isEnabled =
                    !(input == null || input.isEmpty() || input.length < 6 || input.length > 15 ||
                            !TextUtils.equals(
                                input,
                                edit_pwd.text.toString()
                            ))
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })

        btn_done.setOnClickListener { setPwd() }
    }

    private fun setPwd() {
        // The token comes only from the launching intent and is used both to authorise the request
        // and as the value saved on success.
        val token = intent.getStringExtra("token")
        val params = TreeMap<String, String>().apply {
            // Only the confirm field is sent, which is safe because the button is enabled only
            // while it equals edit_pwd.
            put("password", Utils.md5(edit_pwd_confirm.text.toString()))
        }
        HttpUtils.postBuilder().params(params).token(token)
            .url(ApiUrls.getSetPwdUrl())
            .execute(object : StringCallback() {
                override fun onStart() {
                    showProgress()
                }

                override fun onError(e: ApiException2) {
                    // On failure the user stays on this screen with a toast and can press done
                    // again.
                    ToastUtils.showShortRes(R.string.request_failed)
                }

                override fun onFinish() {
                    dismissProgress()
                }

                override fun onSuccess(response: String?) {
                    // This activity is not finished here, so it stays in the back stack beneath
                    // the main screen.
                    AppConfig.getInstance().token = token
                    startActivity(Intent(this@ModifyPwsActivity, MainActivity::class.java))
                }

            })

    }

    override fun layoutId() = R.layout.activity_pwd_init
}
