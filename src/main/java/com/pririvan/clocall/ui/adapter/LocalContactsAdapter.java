/*
 * Binds a contacts cursor to list rows in one of two modes, chosen by the query text passed to
 * `swapCursor`. Without a query, rows show only the name, with a letter header on the first row of
 * each initial, using the initial-to-position map given with the cursor. With a query, rows also
 * show the number, and one match is highlighted. It is checked in order: initials, then number,
 * then name, then full pinyin. Columns are read by name, so the cursor must provide each one
 * `bindView` asks for. The query and map are stored before the cursor is swapped, so the rebinding
 * that follows sees the new mode.
 */
package com.pririvan.clocall.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import com.pririvan.clocall.util.HtmlText;
import com.pririvan.clocall.util.PinyinUtils;
import com.pririvan.clocall.R;
import com.pririvan.clocall.view.CircleTextImageView;

import java.util.HashMap;

public class LocalContactsAdapter extends CursorAdapter {

    /**
     * Null or empty means browse mode with letter headers; any other value means search mode.
     */
    private String mQueryText;
    /**
     * Maps each initial to the cursor position of the first row that has it.
     */
    private HashMap<String, Integer> mAlphaIndex;

    public LocalContactsAdapter(Context context) {
        super(context, null, true);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        ViewHolder vh = (ViewHolder) view.getTag();

        // Columns are looked up by name, so the cursor must include every column read in this
        // method.
        String name = cursor.getString(cursor.getColumnIndex("display_name"));
        String photoUri = cursor.getString(cursor.getColumnIndex("photo_uri"));

        // A photo takes priority, and the avatar text is cleared so no letter shows over the
        // image.
        if (!TextUtils.isEmpty(photoUri)) {
            vh.avatarView.setImageURI(Uri.parse(photoUri));
            vh.avatarView.setText("");
        } else {
            if (!TextUtils.isEmpty(name)) {
                vh.avatarView.setLetter(name, cursor.getPosition());
            } else {
                // With neither photo nor name, the avatar shows the default contact drawable.
                vh.avatarView.setText("");
                vh.avatarView.setImageResource(R.drawable.ic_contact_pic);
            }
        }

        if (TextUtils.isEmpty(mQueryText)) {

            // Browse mode hides the number line.
            vh.numberText.setVisibility(View.GONE);


            String initial = cursor.getString(cursor.getColumnIndex("initial"));

            vh.nameText.setText(name);

            if (mAlphaIndex != null && mAlphaIndex.size() > 0) {

                int position = cursor.getPosition();

                // the letter header is shown only on the first row of its group
                int startIndex = mAlphaIndex.get(initial);

                if (position == startIndex) {
                    vh.letterText.setVisibility(View.VISIBLE);
                    vh.letterText.setText(initial);
                } else {
                    vh.letterText.setVisibility(View.GONE);
                }
            }

        } else {

            // Search mode shows the number and never shows letter headers.
            vh.numberText.setVisibility(View.VISIBLE);
            vh.letterText.setVisibility(View.GONE);

            String number = cursor.getString(cursor.getColumnIndex("number"));
            String jp = cursor.getString(cursor.getColumnIndex("jp"));
            String qp = cursor.getString(cursor.getColumnIndex("qp"));

            Spanned nameSpanned;
            Spanned numberSpanned;

            // The first source that matches wins: initials, then number, then name, then full
            // pinyin.
            if (HtmlText.containsIgnoreCase(jp, mQueryText)) {

                // The offset found in the initials is passed to `highlightAt` as the position in
                // the name.
                int start = jp.toLowerCase().indexOf(mQueryText.toLowerCase());

                if (start < 0) {
                    nameSpanned = Html.fromHtml(name);
                } else {
                    nameSpanned = HtmlText.highlightAt(name, mQueryText, start);
                }

                numberSpanned = Html.fromHtml(number);

            } else if (HtmlText.containsIgnoreCase(number, mQueryText)) {

                int start = number.toLowerCase().indexOf(mQueryText.toLowerCase());

                // Here the match is highlighted in the number itself, and the name stays plain.
                numberSpanned = HtmlText.highlightAt(number, mQueryText, start);

                nameSpanned = Html.fromHtml(name);

            } else if (HtmlText.containsIgnoreCase(name, mQueryText)) {

                int start = name.toLowerCase().indexOf(mQueryText.toLowerCase());

                if (start < 0) {
                    nameSpanned = Html.fromHtml(name);
                } else {
                    nameSpanned = HtmlText.highlightAt(name, mQueryText, start);
                }

                numberSpanned = Html.fromHtml(number);


            } else if (HtmlText.containsIgnoreCase(qp, mQueryText)) {

                // Stays null when no name prefix's pinyin contains the query, and the name text is
                // then set to null.
                Spanned temp = null;

                int nameLen = name.length();

                // find the shortest prefix whose pinyin matches, then the shortest matching tail of it
                for (int i = 1; i <= nameLen; i++) {

                    String left = name.substring(0, i);
                    String leftQP = PinyinUtils.toQuanPin(left);

                    if (leftQP.contains(mQueryText)) {

                        // Walks back from the matched prefix's end to find the shortest tail that
                        // still contains the query. The substring at j = 0 equals `left`, so a
                        // match is always found.
                        for (int j = i - 1; j >= 0; j--) {

                            String middle = name.substring(j, i);
                            String middleQP = PinyinUtils.toQuanPin(middle);

                            if (middleQP.contains(mQueryText)) {
                                temp = HtmlText.highlightRange(name, j, i);
                                break;
                            }

                        }

                        break;
                    }

                }

                // The highlighted range from the loop above, or null when no prefix matched.
                nameSpanned = temp;
                numberSpanned = Html.fromHtml(number);


            } else {
                nameSpanned = Html.fromHtml(name);
                numberSpanned = Html.fromHtml(number);
            }

            vh.nameText.setText(nameSpanned);
            vh.numberText.setText(numberSpanned);

        }

    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = View.inflate(context, R.layout.item_list_contacts, null);
        ViewHolder holder = new ViewHolder(view);
        view.setTag(holder);
        return view;
    }

    /**
     * The query and index are assigned before the swap, so the rebinding the swap triggers uses
     * the new mode and header positions.
     */
    public void swapCursor(Cursor cursor, String query, HashMap<String, Integer> indexer) {
        mQueryText = query;
        mAlphaIndex = indexer;
        swapCursor(cursor);
    }

    /**
     * Caches the header, name, number and avatar views of a contact row.
     */
    private static class ViewHolder {
        TextView letterText;
        TextView nameText;
        TextView numberText;
        CircleTextImageView avatarView;


        ViewHolder(View view) {
            letterText = view.findViewById(R.id.text_letter);
            nameText = view.findViewById(R.id.text_name);
            numberText = view.findViewById(R.id.text_number);
            avatarView = view.findViewById(R.id.circle_cti);
        }
    }
}
