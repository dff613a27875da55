/*
 * A labeled input row inflated from a layout, holding a left label, an EditText, an underline and
 * an edit icon. Tapping the icon unlocks and focuses the field, and after that the focus listener
 * does the rest. Gaining focus shows the keyboard, moves the cursor to the end, shows the
 * underline, hides the icon and turns the label black. Losing focus undoes each of these steps.
 * When sIsNeedHideText is set, the text is masked whenever the field lacks focus.
 */
package com.pririvan.clocall.view

import android.content.Context
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.widget.FrameLayout
import com.pririvan.clocall.R
import com.pririvan.clocall.config.AppConfig
import com.pririvan.clocall.ext.getColor2
import com.pririvan.clocall.ext.gone
import com.pririvan.clocall.ext.invisible
import com.pririvan.clocall.ext.visible
import com.pririvan.clocall.util.KeyboardUtils
import com.pririvan.clocall.util.Logger
import com.pririvan.clocall.util.ToastUtils
import kotlinx.android.synthetic.main.view_me_edittext.view.*

/**
 * 我的 - 编辑框
 */
class MeFragmentEditText @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {

    // Read inside the focus listener on every focus change; setNeedHideText sets it and applies
    // the mask at once.
    var sIsNeedHideText = false

    init {
        LayoutInflater.from(context).inflate(R.layout.view_me_edittext, this, true)

        // Installs the focus behaviour with a no-op callback; a later call from outside replaces
        // this listener, keeping the same behaviour and adding its own callback.
        setOnEditListener()

        edit_img.setOnClickListener {
            et?.let {
                // Editing is unlocked only when AppConfig reports SIP stopped; otherwise a toast
                // is shown and the field stays as it is.
                if (!AppConfig.getInstance().isStopSip()) {
                    ToastUtils.showShortRes(R.string.please_discount)
                } else {
                    it.apply {
                        isEnabled = true
                        isFocusableInTouchMode = true
                        isFocusable = true
                        requestFocus()
                    }
                }
            }
        }

        attrs?.let {
            val a = context.obtainStyledAttributes(attrs, R.styleable.MeEditText, 0, 0)
            // Index 0 is read as a string resource for the label and index 1 as the initial field
            // text; a label id of 0 leaves the layout's own label text in place.
            val idLeft = a.getResourceId(0, 0)
            val idRight = a.getString(1)

            //设置左边text
            if (idLeft > 0) {
                setLeftText(idLeft)
            }
            //设置右边文字
            setRightText(idRight)
            a.recycle()
        }
    }

    /**
     *  编辑状态失效, 不再编辑
     */
    fun disableEditText() {
        // Acts only while the field holds focus, so calling this on an unfocused field changes
        // nothing.
        et?.takeIf {
            it.hasFocus()
        }?.let {
            it.apply {
                isEnabled = false
                isFocusableInTouchMode = false
                isFocusable = false
            }
        }
    }

    /**
     *  设置编辑状态改变的监听
     */
    fun setOnEditListener(onEdit: (Boolean) -> Unit = {}) {
        et?.let {
            it.onFocusChangeListener = OnFocusChangeListener { view, b ->
                onEdit(b)
                if (sIsNeedHideText) {
                    // With hiding on, gaining focus shows plain text (setEtHide(false)) and losing
                    // focus masks it again (setEtHide(true)).
                    setEtHide(!b)
                }
                Logger.log("MeEditText,hasFocus: $b  ")
                if (b) {//如果获取焦点
                    //显示键盘
                    KeyboardUtils.showSoftInput(context, et)
                    et?.let {
                        // Puts the cursor after the last character, for example at position 4 for
                        // the text "1234".
                        it.setSelection(et?.text?.length ?: 0)
                    }
                    line?.visible()
                    edit_img?.gone()
                    left_tv.setTextColor(left_tv.getColor2(R.color.black))
                } else {
                    KeyboardUtils.hideSoftInput(context, this@MeFragmentEditText)
                    line?.invisible()
                    edit_img?.visible()
                    left_tv.setTextColor(left_tv.getColor2(R.color.color_9DBBD8))
                }
            }
        }
    }

    /**
     *  获取文本内容
     *  @return String
     */
    fun getText(): String {
        return et?.text.toString()
    }

    /**
     *  设置隐藏 or 显示
     *  @param isHidePws 是否隐藏
     */
    fun setEtHide(isHidePws: Boolean) {
        if (isHidePws) {
            et.transformationMethod = PasswordTransformationMethod.getInstance()
        } else
            et.transformationMethod = HideReturnsTransformationMethod.getInstance()
        // Switching the transformation method can move the cursor, so it is put back at the end.
        et.setSelection(et.length())//光标置于末位
    }


    /**
     *  设置标签左侧文本
     *  @param id 文本资源id
     */
    fun setLeftText(id: Int) {
        left_tv?.setText(id)
    }

    /**
     *  设置标签左侧文本
     *  @param text 文本
     */
    fun setLeftText(text: String) {
        left_tv?.text = text
    }

    /**
     *  设置是否需要隐藏输入内容
     *  @param needHideText
     */
    fun setNeedHideText(needHideText: Boolean) {
        sIsNeedHideText = needHideText
        // Masks at once when hiding is on; later focus changes switch between masked and plain.
        setEtHide(needHideText)
    }

    /**
     *  设置输入框默认文字
     */
    fun setRightText(text: String?) {
        et?.setText(text)
    }

    /**
     *  设置文字大小
     */
    fun setTextSize(size: Float, couldEdit: Boolean) {
        // Both use SP units, so the label and the field stay the same size and scale with the
        // user's font setting.
        et?.setTextSize(TypedValue.COMPLEX_UNIT_SP, size)
        left_tv?.setTextSize(TypedValue.COMPLEX_UNIT_SP, size)
        if (couldEdit) {
            // The icon state set here holds only until the next focus loss, which makes the icon
            // visible again.
            edit_img.visible()
        } else {
            edit_img.gone()
        }
    }
}
