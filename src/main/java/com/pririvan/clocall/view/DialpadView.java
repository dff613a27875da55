/*
 * Builds the twelve-key dialpad from an inflated layout and turns key taps into digit strings for
 * one listener. Four parallel arrays share the key position as their index: 0 to 9 are the digits,
 * 10 is star and 11 is pound. The constructor reads colors and the paste-letters flag,
 * loadLetterIds picks the letter strings, and populateKeys labels every key, sets its content
 * description and wires its clicks back to onClick and onLongClick.
 */
package com.pririvan.clocall.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.text.Spannable;
import android.text.style.TtsSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.pririvan.clocall.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

public class DialpadView extends FrameLayout implements View.OnClickListener, View.OnLongClickListener {
    private final int[] keyIds;
    private final int[] keyLetterIds;
    private final String[] keyNumbers;
    private final int[] keyIndices;
    private ColorStateList numberColor;
    private ColorStateList letterColor;
    private boolean usePasteLetters;
    private OnDialpadClickListener listener;

    public DialpadView(Context context) {
        this(context, null);
    }

    public DialpadView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DialpadView(Context context, AttributeSet attrs, int defStyleAttr) {

        super(context, attrs, defStyleAttr);

        // The order here defines the positions: i is digit i for 0 to 9, then star, then pound.
        // Every other array uses the same index.
        keyIds = new int[]{
                R.id.dial_num_0, R.id.dial_num_1, R.id.dial_num_2, R.id.dial_num_3, R.id.dial_num_4,
                R.id.dial_num_5, R.id.dial_num_6, R.id.dial_num_7, R.id.dial_num_8, R.id.dial_num_9,
                R.id.dial_num_star, R.id.dial_num_pound};

        keyLetterIds = new int[keyIds.length];

        keyNumbers = new String[keyIds.length];

        // Each entry equals its position, so the index passed to the listener is the key position.
        keyIndices = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11};

        // The layout must be inflated before populateKeys looks up the keys by id.
        LayoutInflater.from(context).inflate(R.layout.dialpad, this, true);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.DialpadView);

        // Styleable index 2 is the number color, 1 the letter color, and 0 the paste-letters flag,
        // which defaults to true.
        numberColor = typedArray.getColorStateList(2);
        letterColor = typedArray.getColorStateList(1);
        usePasteLetters = typedArray.getBoolean(0, true);

        typedArray.recycle();

        // loadLetterIds must run after the flag is read and before populateKeys, which reads
        // keyLetterIds.
        loadLetterIds();
        populateKeys();
    }

    /**
     * An id that is not in keyIds falls back to position 0, the "0" key.
     */
    private int indexOfKey(int viewId) {
        for (int i = 0; i < keyIds.length; i++) {
            if (keyIds[i] == viewId) {
                return i;
            }
        }
        return 0;
    }

    private void loadLetterIds() {

        keyLetterIds[0] = R.string.dialpad_0_letters;
        keyLetterIds[1] = R.string.dialpad_1_letters;
        keyLetterIds[2] = R.string.dialpad_2_letters;
        keyLetterIds[3] = R.string.dialpad_3_letters;
        keyLetterIds[4] = R.string.dialpad_4_letters;
        keyLetterIds[5] = R.string.dialpad_5_letters;
        keyLetterIds[6] = R.string.dialpad_6_letters;
        keyLetterIds[7] = R.string.dialpad_7_letters;
        keyLetterIds[8] = R.string.dialpad_8_letters;
        keyLetterIds[9] = R.string.dialpad_9_letters;
        keyLetterIds[10] = R.string.dialpad_star_letters;
        // Only the pound key's letter string depends on the paste-letters flag.
        if (usePasteLetters) {
            keyLetterIds[11] = R.string.dialpad_pound_letters_paste;
        } else {
            keyLetterIds[11] = R.string.dialpad_pound_letters;
        }
    }

    @Override
    public void onClick(View v) {
        if (null != listener) {
            int viewId = v.getId();
            int keyIndex = indexOfKey(viewId);
            listener.onDialpadKeyClick(v, keyNumbers[keyIndex], keyIndices[keyIndex]);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Without a listener, returning false leaves the long click unconsumed.
        if (null != listener) {
            int viewId = v.getId();
            int keyIndex = indexOfKey(viewId);
            listener.onDialpadKeyLongClick(v, keyNumbers[keyIndex]);
            return true;
        }
        return false;
    }

    private void populateKeys() {

        Resources resources = getContext().getResources();

        NumberFormat nf;
        String language = resources.getConfiguration().locale.getLanguage();

        // Persian locales format the shown digit with their own number format, and all other
        // locales use English digits. keyNumbers always stores the ASCII digit from
        // String.valueOf, so the listener gets "0" to "9" whatever is displayed.
        if ("fa".equals(language)) {
            nf = DecimalFormat.getInstance(resources.getConfiguration().locale);
        } else {
            nf = DecimalFormat.getInstance(Locale.ENGLISH);
        }

        for (int i = 0; i < keyIds.length; i++) {

            DialpadKeyButton key = findViewById(keyIds[i]);
            key.setOnClickListener(this);

            TextView numberText = key.findViewById(R.id.dialpad_key_number);
            numberText.setTextColor(numberColor);

            TextView lettersText = key.findViewById(R.id.dialpad_key_letters);
            lettersText.setTextColor(letterColor);

            String numberString;
            CharSequence numberContentDescription;
            if (keyIds[i] == R.id.dial_num_pound) {
                numberString = resources.getString(R.string.dialpad_pound_number);
                keyNumbers[i] = numberString;
                numberContentDescription = numberString;
                key.setOnLongClickListener(this);
            } else if (keyIds[i] == R.id.dial_num_star) {
                numberString = resources.getString(R.string.dialpad_star_number);
                keyNumbers[i] = numberString;
                numberContentDescription = numberString;
            } else {
                numberString = nf.format(i);
                keyNumbers[i] = String.valueOf(i);
                String lettersString = resources.getString(keyLetterIds[i]);
                Spannable numberSpannable = Spannable.Factory.getInstance().newSpannable(numberString + "," + lettersString);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    TtsSpan ttsSpan = new TtsSpan.VerbatimBuilder(lettersString).build();
                    // The span covers only the letters after the comma. With number "2" and a
                    // three-character letter string, it runs from offset 2 to 5.
                    numberSpannable.setSpan(ttsSpan, numberString.length() + 1, numberString.length() + 1 + lettersString.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                numberContentDescription = numberSpannable;
                // Long clicks are wired only for keys 0, 1 and pound; the other keys respond only
                // to plain clicks.
                if (keyIds[i] == R.id.dial_num_0 || keyIds[i] == R.id.dial_num_1) {
                    key.setOnLongClickListener(this);
                }
            }
            numberText.setText(numberString);
            key.setContentDescription(numberContentDescription);

            // Key 1 shows a background drawable instead of a letter string.
            if (keyIds[i] == R.id.dial_num_1) {
                lettersText.setBackgroundResource(R.drawable.bg_voice_mail);
            } else {
                lettersText.setText(resources.getString(keyLetterIds[i]));
            }
        }
    }


    public void setOnDialpadClickListener(OnDialpadClickListener onDialpadKeyClickListener) {
        listener = onDialpadKeyClickListener;
    }

    public interface OnDialpadClickListener {
        void onDialpadKeyClick(View view, String digitString, int digitIndex);

        void onDialpadKeyLongClick(View view, String digitString);
    }
}
