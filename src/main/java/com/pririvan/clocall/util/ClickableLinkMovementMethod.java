/*
 * Routes touches on a TextView's spans to a gesture detector and acts on single taps according to
 * the tapped link text. Phone numbers raise a dialog, web addresses open through an ACTION_VIEW
 * intent, and email addresses open through a mailto ACTION_SENDTO intent. onTouchEvent stores the
 * current widget and text buffer in shared fields before it passes the event to the detector. The
 * inner gesture listener later reads those fields to find the tapped span. Every confirmed tap,
 * link or not, and every long press is then reported to the optional listener.
 */
package com.pririvan.clocall.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Patterns;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.pririvan.clocall.R;

/**
 * 扩展 LinkMovementMethod 类，处理 TextView 中链接的点击：电话弹窗提示、网址用浏览器打开、邮箱发送邮件。
 */
public class ClickableLinkMovementMethod extends LinkMovementMethod {

    /**
     * Receives every touch event from onTouchEvent and passes its callbacks to
     * LinkGestureListener, which reads the textView and spannable fields that were set just
     * before.
     */
    private final GestureDetector gestureDetector;
    /**
     * May be null, so both gesture callbacks check it before calling.
     */
    private final OnLinkClickListener listener;

    private Context context;
    /**
     * These are overwritten on each touch, so the gesture callbacks work on the widget and text of
     * the latest event; they stay null until the first touch arrives.
     */
    private TextView textView;
    private Spannable spannable;

    /*
     * 链接点击 - 监听回调接口
     * */
    public interface OnLinkClickListener {

        /*
         * 回调 点击的 内容 和 类型
         * */
        void onLinkClick(String linkContent, LinkType linkType);

        /*
         * 回调 长按
         * */
        void onLinkLongPress();

    }

    /**
     * 类型：电话、网址、邮箱、空。
     */
    public enum LinkType {
        PHONE,
        WEB_URL,
        EMAIL_ADDRESS,
        NONE
    }

    public ClickableLinkMovementMethod(Context context, OnLinkClickListener listener) {
        this.listener = listener;
        this.context = context;
        // The inner listener is not static, so its callbacks can reach the context, listener and
        // last-touched widget of this instance.
        this.gestureDetector = new GestureDetector(context, new LinkGestureListener());
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {

        // Both are stored before the detector runs, because onSingleTapConfirmed needs them to
        // locate the tapped span.
        this.textView = widget;
        this.spannable = buffer;

        gestureDetector.onTouchEvent(event);

        // 不消费事件（消费了 外部点击就无效了）
        return false;
    }

    /**
     * 手势监听器，用于监听长按和单击事件
     */
    class LinkGestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * 获取当前点击的是哪个链接
         *
         * @return 当前点击链接中内容
         */
        private String getLinkTextAt(TextView widget, Spannable buffer, MotionEvent e) {
            // Converts the touch point from view coordinates to layout coordinates by removing the
            // total padding and adding the scroll offset. For example, x=120 with 16 px left
            // padding and no scroll gives 104, which the layout maps to a line and then to a
            // character offset.
            int x = (int) e.getX();
            int y = (int) e.getY();
            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();
            x += widget.getScrollX();
            y += widget.getScrollY();

            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            //获取点击的ClickableSpan
            ClickableSpan[] spanArray = buffer.getSpans(off, off, ClickableSpan.class);
            // Only the first span found at the offset is used; when none is found an empty string
            // is returned instead of null, so the pattern matchers can still run on it.
            if (spanArray.length != 0) {
                return buffer.subSequence(buffer.getSpanStart(spanArray[0]), buffer.getSpanEnd(spanArray[0])).toString();
            } else {
                return "";
            }
        }

        @Override
        public void onLongPress(MotionEvent e) {
            // Long presses are reported wherever they land; no span lookup is done.
            if (listener != null) {
                listener.onLinkLongPress();
            }
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            String text = getLinkTextAt(textView, spannable, e);
            LinkType linkType = LinkType.NONE;

            // The checks run in order, so text matching several patterns takes the first type:
            // PHONE, then WEB_URL, then EMAIL_ADDRESS. If none match, no action runs and the type
            // stays NONE.
            if (Patterns.PHONE.matcher(text).matches()) {
                // 电话

                linkType = LinkType.PHONE;

                // 设置弹窗 - 拨打电话
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(R.string.tip);
                // The call_phone resource is used as a format string with the tapped number
                // inserted; the dialog offers only a cancel button.
                builder.setMessage(String.format(context.getString(R.string.call_phone), text));
                builder.setNegativeButton(R.string.cancel, null);
                builder.create().show();

            } else if (Patterns.WEB_URL.matcher(text).matches()) {
                // Web
                linkType = LinkType.WEB_URL;

                Uri uri = Uri.parse(text);
                if (!text.startsWith("http://") && !text.startsWith("https://")) {
                    uri = Uri.parse("http://" + text);
                }

                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(uri);
                context.startActivity(intent);

            } else if (Patterns.EMAIL_ADDRESS.matcher(text).matches()) {
                // 邮箱
                linkType = LinkType.EMAIL_ADDRESS;

                // The mailto: prefix makes ACTION_SENDTO target mail apps, with the tapped address
                // as the recipient.
                Uri emailUri = Uri.parse(String.format("mailto:%s", text));
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SENDTO);
                intent.setData(emailUri);
                context.startActivity(intent);

            }

            // The listener hears about every confirmed tap, including taps that hit no link, and
            // gets the text with its detected type.
            if (listener != null) {
                listener.onLinkClick(text, linkType);
            }
            return false;
        }

    }


}
