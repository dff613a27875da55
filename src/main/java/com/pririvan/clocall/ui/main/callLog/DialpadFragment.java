/*
 * Implements a dialpad screen whose typed digits live in mDigitsBuilder and drive everything else.
 * Key presses, paste and delete change the builder, then setDigits copies it into the text view.
 * That text change fires mDigitsWatcher, which restarts loader 0; the new DialpadLoader's cursor
 * is swapped into ChooserAdapter, which highlights where the digits match each row. The FAB either
 * reveals the panel, pastes a number or starts a call, and dragging the result list slides the
 * panel away. A ToneGenerator shared under mToneGeneratorLock is created in onResume, used by
 * playTone and released in onPause.
 */
package com.pririvan.clocall.ui.main.callLog;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.pririvan.clocall.App;
import com.pririvan.clocall.config.AppConfig;
import com.pririvan.clocall.util.ToastUtils;
import com.pririvan.clocall.util.PhoneUtils;
import com.pririvan.clocall.util.Logger;
import com.pririvan.clocall.util.HtmlText;
import com.pririvan.clocall.util.PinyinUtils;
import com.pririvan.clocall.R;
import com.pririvan.clocall.animation.AnimUtils;
import com.pririvan.clocall.animation.FabController;
import com.pririvan.clocall.database.DialpadLoader;
import com.pririvan.clocall.ui.base.BackHandledFragment;
import com.pririvan.clocall.ui.dial.CallActivity;
import com.pririvan.clocall.view.DialpadView;

/**
 * Implements every listener interface itself, so initView registers this fragment directly for
 * clicks, long clicks, touches, list item clicks, dialpad keys and loader callbacks.
 */
public class DialpadFragment extends BackHandledFragment implements View.OnClickListener,
                                                                    DialpadView.OnDialpadClickListener,
                                                                    View.OnLongClickListener,
                                                                    LoaderManager.LoaderCallbacks<Cursor>,
                                                                    AdapterView.OnItemClickListener,
                                                                    View.OnTouchListener{

    /**
     * Whether this panel is visible decides what a FAB tap does in onClick and which icon the FAB
     * shows.
     */
    private View mDialpadPanel;

    /**
     * Only displays mDigitsBuilder: initView makes it unfocusable with no cursor, so its text
     * changes only through setDigits, and each setText there fires mDigitsWatcher.
     */
    private EditText mDigitsText;

    /**
     * setDigits enables this delete key only while there are digits.
     */
    private View mViewDelete;

    private ListView mChooserListView;

    private ChooserAdapter mAdapter;

    private FabController mFabController;

    /**
     * Lets onResume run the show animation only on the first resume.
     */
    private boolean mFirstLaunch = true;

    private Animation mAnimSlideIn;
    private Animation mAnimSlideOut;

    /**
     * Refreshed in onResume from the system setting; playTone returns early when it is false.
     */
    private boolean mDTMFToneEnabled;

    /**
     * Holds the digits the user has entered. Every change must be followed by setDigits, or the
     * text view, delete key, list visibility and contact query keep the old value.
     */
    private final StringBuilder mDigitsBuilder = new StringBuilder();

    /**
     * Guards mToneGenerator, because onResume creates it, onPause releases it and playTone uses
     * it.
     */
    private final Object mToneGeneratorLock = new Object();
    private ToneGenerator mToneGenerator;

    /**
     * The FAB shows mDrawableCall while the panel is visible, meaning a tap calls, and
     * mDrawableDial while it is hidden, meaning a tap brings the panel back.
     */
    private Drawable mDrawableDial;
    private Drawable mDrawableCall;

    /**
     * Cached in each row's tag by newView, so bindView does not search the row's views again.
     */
    private static class ChooserViewHolder {

        TextView nameView;
        TextView numberView;

        ChooserViewHolder(View view) {
            nameView = view.findViewById(R.id.text_name);
            numberView = view.findViewById(R.id.text_number);
        }
    }

    /**
     * Renders the DialpadLoader cursor using its _id, display_name, number, jp_num and qp_num
     * columns.
     */
    private class ChooserAdapter extends CursorAdapter {

        private LayoutInflater inflater;

        ChooserAdapter(Context context) {
            // Starts with no cursor; rows appear only after onLoadFinished swaps one in.
            super(context, null, true);
            this.inflater =
                    (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View view = inflater.inflate(R.layout.item_list_chooser, parent, false);
            view.setTag(new ChooserViewHolder(view));
            return view;
        }

        /**
         * Highlights the first match found, checking jp_num, then qp_num, then the raw number; a
         * row that matches none is shown plain.
         */
        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ChooserViewHolder holder = (ChooserViewHolder) view.getTag();
            int     contactId = cursor.getInt(cursor.getColumnIndex("_id"));
            String  name      = cursor.getString(cursor.getColumnIndex("display_name"));
            // special rows (-2, -4) only show their label
            if (contactId == -2 ||
                    contactId == -4) {
                holder.nameView.setText(name);
                holder.numberView.setVisibility(View.GONE);
                return;
            }

            Spanned         nameSpanned;
            Spanned         numberSpanned;
            holder.numberView.setVisibility(View.VISIBLE);
            String          number  = cursor.getString(cursor.getColumnIndex("number"));
            //拼音
            String          jpNumber = cursor.getString(cursor.getColumnIndex("jp_num"));
            String          qpNumber = cursor.getString(cursor.getColumnIndex("qp_num"));
            // Reads the digits at bind time, so rows follow the current input. With an empty
            // string, contains is true for every column, so the first branch runs and the match
            // starts at 0.
            String          mDigits = mDigitsBuilder.toString();

            /// 1.如果匹配到简拍
            if (jpNumber.contains(mDigits)) {
                int begin = jpNumber.indexOf(mDigits);
                if (begin < 0) {
                    nameSpanned    = Html.fromHtml(name);
                } else {
                    nameSpanned    = HtmlText.highlightAt(name, mDigits, begin);
                }
                numberSpanned      = Html.fromHtml(number);
                /// 2.如果匹配到全拍
            } else if (qpNumber.contains(mDigits)) {
                // Grows a prefix of the name one character at a time. It converts each prefix with
                // toQuanPin and then toT9Digits, and stops at the first prefix whose digits
                // contain the input. That prefix's length becomes end, the exclusive end of the
                // highlight.
                int len = name.length();
                int begin,end = 0;
                for(int i = 1;i <= len ; i ++) {
                    // 截取字符串的0-i的值，并转换成全拍,
                    // 第一个满足条件的就是开始位置
                    String searchStr = PinyinUtils.toQuanPin(name.substring(0,i));
                    searchStr = PinyinUtils.toT9Digits(searchStr);
                    if(searchStr.contains(mDigits)) {
                        end = i;
                        break;
                    }
                }

                /// 需要定位搜索字符串在name中的位置
                begin = end - 1;
                //第一个满足条件的就是开始位置
                for(;begin>=0;begin--) {
                    // Walks begin leftward from end-1 and stops at the first substring [begin,end)
                    // whose converted digits contain the input. For example, with end=3, if
                    // substring(2,3) fails and substring(1,3) matches, begin=1 and characters 1
                    // and 2 are highlighted.
                    String searchStr = PinyinUtils.toQuanPin(name.substring(begin,end));
                    searchStr = PinyinUtils.toT9Digits(searchStr);
                    if(searchStr.contains(mDigits)) {
                        break;
                    }
                }

                //以-1结尾，表示一直搜没有满足条件的
                if(begin<0) {
                    // Reached when no prefix matched: end stayed 0, so begin started at -1 and the
                    // loop never ran.
                    nameSpanned    = null;
                }else {
                    nameSpanned    = HtmlText.highlightRange(name, begin,end);
                }
                numberSpanned      = Html.fromHtml(number);
            } else  if (number.contains(mDigits)) {
                /// 3.如果匹配到号码
                int begin = number.indexOf(mDigits);
                if (begin < 0) {
                    numberSpanned    = Html.fromHtml(number);
                } else {
                    numberSpanned    = HtmlText.highlightAt(number, mDigits, begin);
                }
                nameSpanned          = Html.fromHtml(name);
            } else {
                nameSpanned    = Html.fromHtml(name);
                numberSpanned  = Html.fromHtml(number);
            }
            holder.nameView.setText(nameSpanned);
            holder.numberView.setText(numberSpanned);
        }

    }

    @Override
    public int layoutId() {
        return R.layout.fragment_dialpad;
    }

    /**
     * Starts the slide-out animation before setting the panel to GONE, so the animation plays on
     * the panel as it leaves.
     */
    private void dialpadPanelHide() {
        mDialpadPanel.startAnimation(mAnimSlideOut);
        if (mDialpadPanel.getVisibility() != View.GONE) {
            mDialpadPanel.setVisibility(View.GONE);
        }
        mFabController.changeIcon(mDrawableDial, "");
    }

    /**
     * clearDialpad and onHiddenChanged pass false to reset without motion; the FAB passes true.
     */
    private void dialpadPanelShow(boolean animation) {
        if (animation) {
            mDialpadPanel.startAnimation(mAnimSlideIn);
        }
        if (mDialpadPanel.getVisibility() != View.VISIBLE) {
            mDialpadPanel.setVisibility(View.VISIBLE);
        }
        mFabController.changeIcon(mDrawableCall, "");
    }

    /**
     * Clears all digits, refreshes the views and query, and shows the panel without animation.
     */
    public void clearDialpad() {
        removeDigits(true);
        setDigits();
        dialpadPanelShow(false);
    }

    /**
     * Loads both slide animations and both FAB icons here, before any show or hide call uses them.
     */
    @Override
    public void initView(@NonNull View view, @Nullable Bundle savedInstanceState) {

        View fab = view.findViewById(R.id.fab_container);
        ImageButton fabBtnImage = view.findViewById(R.id.fab_call);
        fabBtnImage.setOnClickListener(this);
        // The cast requires the host context to be an Activity.
        mFabController = new FabController((Activity)mContext, fab, fabBtnImage);

        mDialpadPanel = view.findViewById(R.id.panel_dialpad);
        DialpadView dialpadView = view.findViewById(R.id.dialpad_view);
        dialpadView.setOnDialpadClickListener(this);
        mDigitsText = view.findViewById(R.id.text_digits);
        mDigitsText.addTextChangedListener(mDigitsWatcher);
        mDigitsText.setCursorVisible(false);
        mDigitsText.setFocusable(false);

        mViewDelete = view.findViewById(R.id.dial_delete);
        mViewDelete.setOnClickListener(this);
        mViewDelete.setOnLongClickListener(this);

        mChooserListView = view.findViewById(R.id.list_dialpad_chooser);
        mAdapter = new ChooserAdapter(mContext);
        mChooserListView.setAdapter(mAdapter);
        // Touch events on the list feed onTouch so that a drag can hide the panel.
        mChooserListView.setOnTouchListener(this);
        mChooserListView.setOnItemClickListener(this);

        mAnimSlideIn = AnimationUtils.loadAnimation(mContext, R.anim.dialpad_slide_in_bottom);
        mAnimSlideOut = AnimationUtils.loadAnimation(mContext, R.anim.dialpad_slide_out_bottom);
        mAnimSlideIn.setInterpolator(AnimUtils.EASE_OUT);
        mAnimSlideOut.setInterpolator(AnimUtils.EASE_IN);

        Resources resources = mContext.getResources();
        mDrawableDial = resources.getDrawable(R.drawable.ic_fab_dial);
        mDrawableCall = resources.getDrawable(R.drawable.ic_fab_call);

        View spacer = view.findViewById(R.id.spacer);
        // Touches on the spacer let an empty dialpad be dismissed.
        spacer.setOnTouchListener(this);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            // If the panel is hidden, the tap only reveals it. If it is shown and empty, the tap
            // tries a paste. Otherwise it calls the entered digits with a null audio flag.
            case R.id.fab_call:
                if (mDialpadPanel.getVisibility() == View.VISIBLE) {
                    if (isDigitsEmpty()) {
                        pasteFromClipboard();
                    } else {
                        startCall(mDigitsBuilder.toString(), null);
                    }
                } else {
                    dialpadPanelShow(true);
                }
                break;

            case R.id.dial_delete:
                removeDigits(false);
                setDigits();
                break;

            default: break;
        }
    }

    /**
     * Invalid numbers only show a toast; a valid number starts CallActivity and then asks the
     * parent to hide this fragment.
     */
    private void startCall(@NonNull String number, @Nullable Boolean AudioCall) {
        if (!PhoneUtils.isValidNumber(number)) {
            ToastUtils.showShortRes(R.string.mobile_is_error);
            return;
        }
        CallActivity.Companion.start(App.Companion.getContext(),number,true,false,AudioCall);

        hideDialpadFragment();
    }

    /**
     * The cast requires the parent fragment to be a CallLogFragment; with no parent, nothing
     * happens.
     */
    private void hideDialpadFragment() {
        CallLogFragment parent = (CallLogFragment) getParentFragment();
        if (parent != null) {
            parent.hideDialFragment();
        }
    }

    /**
     * Does nothing on an empty builder. Otherwise it removes either everything or only the last
     * character.
     */
    private void removeDigits(boolean removeAll) {
        int length = mDigitsBuilder.length();
        if (length > 0) {
            if (removeAll) {
                mDigitsBuilder.delete(0, length);
            } else {
                mDigitsBuilder.deleteCharAt(mDigitsBuilder.length() - 1);
            }
        }
    }

    /**
     * Sets the text even when it is unchanged, so mDigitsWatcher fires and restarts the query. The
     * list is shown only while there are digits.
     */
    private void setDigits() {
        String digits = mDigitsBuilder.toString();
        if (TextUtils.isEmpty(digits)) {
            mDigitsText.setText("");
            mViewDelete.setEnabled(false);
            if (mChooserListView.getVisibility() != View.GONE) {
                mChooserListView.setVisibility(View.GONE);
            }
        } else {
            mDigitsText.setText(digits);
            mViewDelete.setEnabled(true);
            if (mChooserListView.getVisibility() != View.VISIBLE) {
                mChooserListView.setVisibility(View.VISIBLE);
            }
        }
    }

    private boolean isDigitsEmpty() {
        return mDigitsBuilder.length() == 0;
    }

    /**
     * Captures the digits at creation time, which is why the watcher uses restartLoader and not
     * initLoader: each change needs a new loader built with the new string.
     */
    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new DialpadLoader(mContext, mDigitsBuilder.toString());
    }

    /**
     * Does nothing when the adapter is still null.
     */
    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
        if (mAdapter != null) {
            mAdapter.swapCursor(data);
        }
    }

    /**
     * Drops the adapter's cursor so rows stop reading from a cursor the loader is discarding.
     */
    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        if (mAdapter != null) {
            mAdapter.swapCursor(null);
        }
    }

    /**
     * A long press on delete clears every digit, while a short press in onClick removes one.
     */
    @Override
    public boolean onLongClick(View v) {
        switch (v.getId()) {
            case R.id.dial_delete:
                removeDigits(true);
                setDigits();
                return true;

            default: break;
        }
        return false;
    }

    /**
     * Takes only the first clip item. The text must be made of digits and '+' after removing '-'
     * and spaces, and if it is, it replaces the current digits.
     */
    private void pasteFromClipboard() {

        ClipboardManager clipboard =
                (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = clipboard.getPrimaryClip();
        if (clip != null && clip.getItemCount() > 0) {
            CharSequence text = clip.getItemAt(0).coerceToText(mContext);
            if (!TextUtils.isEmpty(text)) {
                // For example, "12-34 5" becomes "12345", which passes isPhoneNumber.
                String pastedString = text.toString().replace("-", "").replace(" ", "");
                Logger.d("============ paste number:"+pastedString);
                if (isPhoneNumber(pastedString)) {
                    mDigitsBuilder.delete(0, mDigitsBuilder.length());
                    mDigitsBuilder.append(pastedString);
                    setDigits();
                    ToastUtils.showShortRes(R.string.paste_success);
                }
            }
        }
    }

    /**
     * The key's digits are appended before setDigits, so the refreshed query already includes
     * them; the tone plays in between.
     */
    @Override
    public void onDialpadKeyClick(View v, String digits, int toneType) {
        mDigitsBuilder.append(digits);
        playTone(toneType);
        setDigits();
    }

    /**
     * Long press on '#' pastes and on '0' appends '+'. On '1' it calls the configured voicemail
     * number, and does nothing if that number is empty.
     */
    @Override
    public void onDialpadKeyLongClick(View v, String digits) {
        if ("#".equals(digits)) {
            pasteFromClipboard();
        } else if ("0".equals(digits)) {
            mDigitsBuilder.append("+");
            setDigits();
        } else if ("1".equals(digits)) {
            String voiceMail = AppConfig.getInstance().getUserInfo().getVoiceMail();
            if (TextUtils.isEmpty(voiceMail)) {
                return;
            }
            CallActivity.Companion.call(mContext,voiceMail);
        }
    }

    /**
     * On show, the FAB scales in over 400 and the whole view slides in. On hide, the FAB scales
     * out and the panel is made visible again without animation, so the next show starts with it
     * open.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {

        super.onHiddenChanged(hidden);

        Logger.d("onHiddenChanged hidden: "+hidden);

        // 1. show when DialpadFragment is displayed
        if(!hidden) {
            // show Fab
            mFabController.setVisible(false);

            mFabController.scaleIn(400);

            View contentView = getView();
            if (contentView != null) {
                contentView.startAnimation(mAnimSlideIn);
            }
        }

        // 2. hide Fab and reset dial panel when hidden
        if(hidden) {

            // hide Fab
            mFabController.scaleOut();

            // reset dialpad panel to visible
            dialpadPanelShow(false);
        }
    }

    /**
     * Row ids -2 and -4 act on the typed digits, opening the dialer or the add-contact flow. Any
     * other id calls that row's own number with the audio flag set to false.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        Cursor cursor = (Cursor) mAdapter.getItem(position);
        int contactId = cursor.getInt(cursor.getColumnIndex("_id"));
        switch (contactId) {

            case -2:
                PhoneUtils.dial(mContext, mDigitsBuilder.toString());
                break;
            case -4:
                PhoneUtils.addContact(mContext, null, mDigitsBuilder.toString());
                break;
            default:
                String number = cursor.getString(cursor.getColumnIndex("number"));
                startCall(number,false);
                break;
        }
    }

    /**
     * Calls onHiddenChanged(false) on the first resume, because onHiddenChanged runs only on later
     * hide or show transactions.
     */
    @Override
    public void onResume() {

        super.onResume();

        if (mFirstLaunch) {
            onHiddenChanged(false);
        }

        mFirstLaunch = false;

        // A missing setting counts as 1, so tones are on by default.
        mDTMFToneEnabled =
                Settings.System.getInt(
                        mContext.getContentResolver(),
                        Settings.System.DTMF_TONE_WHEN_DIALING, 1
                ) == 1;

        synchronized (mToneGeneratorLock) {
            if (mToneGenerator == null) {
                try {
                    // Volume 80 on ToneGenerator's 0 to 100 scale. If creation throws, the field
                    // stays null and playTone logs and returns.
                    mToneGenerator = new ToneGenerator(
                            AudioManager.STREAM_DTMF, 80);
                } catch (Exception e) {
                    Logger.e("Exception caught while creating local tone generator: " + e);
                    mToneGenerator = null;
                }
            }
        }
    }

    /**
     * Releases the generator's native resources; onResume makes a new one.
     */
    @Override
    public void onPause() {
        super.onPause();
        synchronized (mToneGeneratorLock) {
            if (mToneGenerator != null) {
                mToneGenerator.release();
                mToneGenerator = null;
            }
        }
    }

    /**
     * Plays nothing when tones are disabled or the ringer is silent or vibrate. Otherwise each
     * tone lasts 150 ms.
     */
    private void playTone(int tonetype) {
        if (!mDTMFToneEnabled) {
            return;
        }

        AudioManager audioManager =
                (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        int ringerMode = audioManager.getRingerMode();
        if ((ringerMode == AudioManager.RINGER_MODE_SILENT)
                || (ringerMode == AudioManager.RINGER_MODE_VIBRATE)) {
            return;
        }

        synchronized (mToneGeneratorLock) {
            if (mToneGenerator == null) {
                Logger.e("playTone: mToneGenerator == null, tone: " + tonetype);
                return;
            }

            // Start the new tone (will stop any playing tone)
            mToneGenerator.startTone(tonetype, 150);
        }
    }

    /**
     * Steps through code points, so a surrogate pair counts as one character. Character.isDigit
     * also accepts non-ASCII decimal digits. An empty string returns true.
     */
    private boolean isPhoneNumber(CharSequence text) {

        final int size = text.length();
        for (int i = 0; i < size; ) {
            final int codePoint = Character.codePointAt(text, i);
            if (!Character.isDigit(codePoint) && codePoint != '+') {
                return false;
            }
            final int charSize = Character.charCount(codePoint);
            i += charSize;
        }
        return true;
    }

    /**
     * Only afterTextChanged acts; the other two callbacks are empty.
     */
    private TextWatcher mDigitsWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {

            // restart query
            LoaderManager.getInstance(DialpadFragment.this).restartLoader(0, null, DialpadFragment.this);
            // Moves the caret to the end so the most recent digits stay in view.
            if (!isDigitsEmpty()) {
                mDigitsText.setSelection(mDigitsText.getText().length());
            }
        }
    };

    /**
     * Where the last ACTION_DOWN on the list happened; isMoved measures from this point.
     */
    float mLastX = 0;
    float mLastY = 0;
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int viewId = v.getId();
        // Any touch on the spacer hides the whole fragment if there are no digits and consumes the
        // event. With digits present it returns false, so the event passes on.
        if (viewId == R.id.spacer) {
            if (isDigitsEmpty()) {
                hideDialpadFragment();
                return true;
            } else {
                return false;
            }

        } else if (viewId == R.id.list_dialpad_chooser) {

            int     action    = event.getAction();
            float   xPosition = event.getX();
            float   yPosition = event.getY();

            switch (action) {

                case MotionEvent.ACTION_MOVE:
                    // Hides the panel once per drag, only when there are results and the panel is
                    // still visible, and consumes that move event. Every other list event returns
                    // false, so the list keeps scrolling and handling clicks.
                    if (isMoved(xPosition, yPosition) && mAdapter.getCount() > 0
                            && mDialpadPanel.getVisibility() == View.VISIBLE) {
                        dialpadPanelHide();
                        return true;
                    }

                    break;

                case MotionEvent.ACTION_DOWN:
                    mLastX = xPosition;
                    mLastY = yPosition;
                    break;

                case MotionEvent.ACTION_UP:
                    // Resets the start point after the finger lifts; the next ACTION_DOWN sets it
                    // again.
                    mLastX = 0;
                    mLastY = 0;
                    break;

                case MotionEvent.ACTION_OUTSIDE:
                case MotionEvent.ACTION_CANCEL:
                default: break;
            }

        } else {
            return false;
        }

        return false;
    }

    /**
     * Uses the straight-line distance in pixels. For example, a move of 60 across and 80 down
     * gives 100, which is more than 90, so it counts as moved.
     */
    private boolean isMoved(float x, float y) {
        float deltaX = Math.abs(mLastX - x);
        float deltaY = Math.abs(mLastY - y);

        double distance = Math.sqrt(deltaX*deltaX + deltaY*deltaY);
        return distance > 90;
    }

}
