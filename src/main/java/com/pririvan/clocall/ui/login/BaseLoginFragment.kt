package com.pririvan.clocall.ui.login

import android.widget.Button
import com.pririvan.clocall.R
import com.pririvan.clocall.ext.getCallViewModel
import com.pririvan.clocall.ui.base.BaseFragment
import com.pririvan.clocall.util.KeyboardUtils
import com.pririvan.clocall.util.ToastUtils
import com.pririvan.clocall.view.LoginEditText
import com.pririvan.clocall.viewmode.DmClientViewMode

/**
 * A login form page. Both forms log in through the app's call client view model: the local form
 * registers with it, the company form waits for the push token it holds.
 */
abstract class BaseLoginFragment : BaseFragment() {

    protected val mDmClientViewMode: DmClientViewMode by lazy { requireActivity().getCallViewModel() }

    /** The view model the form logs in through. */
    protected val mLoginViewMode: DmClientViewMode
        get() = mDmClientViewMode

    /**
     * The button logs in with onLogin once the three fields hold text; an empty field is told with
     * a toast instead.
     */
    fun init(
        vm: DmClientViewMode,
        account: LoginEditText,
        password: LoginEditText,
        third: LoginEditText,
        button: Button,
        onLogin: () -> Unit
    ) {
        button.setOnClickListener {
            if (third.text.isEmpty() || account.text.isEmpty() || password.text.isEmpty()) {
                ToastUtils.showShortRes(R.string.input_incomplete)
                return@setOnClickListener
            }
            KeyboardUtils.hideSoftInput(mContext, button)
            onLogin()
        }
    }
}
