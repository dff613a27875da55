/*
 * Shows call-log cursor rows and turns clicks on them into navigation. `bindView` reads fixed
 * column positions and stores a tag on each row's arrow view. The tag joins column 1's value (or
 * the localized unknown text) and the client flag with a fixed separator. `onClick` splits that
 * tag again. A click on the arrow opens either the company or the regular contact detail screen,
 * depending on the flag. A click on the row starts a call with the first part of the tag. The
 * adapter itself is the click listener for both views, so the tag set during binding is the only
 * data a click carries.
 */
package com.pririvan.clocall.ui.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.cursoradapter.widget.CursorAdapter;

import com.pririvan.clocall.util.TimeUtils;
import com.pririvan.clocall.util.ToastUtils;
import com.pririvan.clocall.R;
import com.pririvan.clocall.ui.dial.CallActivity;
import com.pririvan.clocall.ui.main.contact.CompanyContactDetailActivity;
import com.pririvan.clocall.ui.main.contact.ContactDetailActivity;

public class CallLogAdapter extends CursorAdapter implements View.OnClickListener {

    private final String TAG = "#&#&#";
    /**
     * Separator used both to build and to split the arrow tag; `split` treats it as a regular
     * expression, and none of its characters are special there, so it splits literally.
     */
    private final String flag = "#&#&#";

    private final Context mContext;

    public CallLogAdapter(Context context) {
        // Starts without a cursor, with automatic requery enabled; rows appear once a cursor is
        // supplied later.
        super(context, null, true);
        mContext = context;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        ViewHolder vh = (ViewHolder) view.getTag();
        // Both views share this listener, and `onClick` tells them apart by view id.
        vh.parentLayout.setOnClickListener(this);
        vh.arrowView.setOnClickListener(this);

        // Columns are read by position, so the cursor's projection must keep this order: 1 name, 2
        // date, 3 type, 4 contact id, 6 client flag.
        String name = cursor.getString(1);
        int callType = cursor.getInt(3);
        String contactId = cursor.getString(4);

        String isClient = cursor.getString(6);
        // Only an exact "Y" marks a company contact. A null flag gives false here and becomes the
        // text "null" after the separator, which `onClick` also treats as not "Y".
        boolean isClientContact = TextUtils.equals("Y", isClient);

        // When column 1 is null, the tag begins with the localized unknown text, and that text is
        // what a click passes on.
        String displayName = name != null ? name : context.getString(R.string.unknown);
        String displayNumber = contactId != null ? contactId : context.getString(R.string.unknown);

        // the arrow keeps "<number><flag><Y|N company contact>" for the click handler
        vh.arrowView.setTag(displayName + flag + isClient);
        vh.nameText.setText(displayNumber);

        vh.companyIcon.setVisibility(isClientContact ? View.VISIBLE : View.GONE);

        long callDate = cursor.getLong(2);
        // Column 2 is read as a long and formatted for display.
        vh.dateText.setText(TimeUtils.formatSmartDate(callDate));

        // call type codes as stored in the app's call log cursor
        Resources resources = context.getResources();
        // Codes 4 and 5 color the text red with their own icons, 1 uses the incoming icon, and
        // every other code falls to the outgoing icon.
        if (callType == 4) {
            vh.typeIcon.setImageResource(R.drawable.vector_call_miss);
            vh.nameText.setTextColor(resources.getColor(R.color.red));
        } else if (callType == 1) {
            vh.typeIcon.setImageResource(R.drawable.vector_call_in);
            vh.nameText.setTextColor(resources.getColor(R.color.text_primary));
        } else if (callType == 5) {
            vh.typeIcon.setImageResource(R.drawable.vector_call_hangup);
            vh.nameText.setTextColor(resources.getColor(R.color.red));
        } else {
            vh.typeIcon.setImageResource(R.drawable.vector_call_out);
            vh.typeIcon.setVisibility(View.VISIBLE);
            vh.nameText.setTextColor(resources.getColor(R.color.text_primary));
        }

    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Inflated without a parent; the holder is attached as the tag so `bindView` can reuse the
        // looked-up views.
        View view = View.inflate(context, R.layout.item_list_call_log, null);
        ViewHolder holder = new ViewHolder(view);
        view.setTag(holder);
        return view;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.view_arrow_round) {

            String info = (String) v.getTag();

            // A missing tag or one without the separator only shows a toast and goes no further.
            if (TextUtils.isEmpty(info) || !info.contains(flag)) {
                ToastUtils.showShortRes(R.string.number_empty);
                return;
            }

            // Example: "abc#&#&#Y" splits into ["abc", "Y"], which opens the company detail screen
            // for "abc".
            String[] arr = info.split(flag);

            if (TextUtils.equals("Y", arr[1])) {
                CompanyContactDetailActivity.Companion.start(
                        mContext,
                        arr[0]
                );
            } else {
                ContactDetailActivity.Companion.startByNumber(
                        mContext,
                        arr[0]
                );
            }

        } else {

            // A row click finds the arrow inside the clicked layout and reuses its tag, which
            // relies on the arrow being a descendant of that layout.
            View view = v.findViewById(R.id.view_arrow_round);

            String info = (String) view.getTag();

            if (TextUtils.isEmpty(info) || !info.contains(flag)) {
                ToastUtils.showShortRes(R.string.number_empty);
                return;
            }

            String[] arr = info.split(flag);

            // The last argument passes whether the tag's flag is "Y".
            CallActivity.Companion.start(
                    mContext,
                    arr[0],
                    true,
                    false,
                    TextUtils.equals("Y", arr[1])
            );

        }
    }

    /**
     * Caches one call-log row's views so `bindView` does no view lookups.
     */
    private static class ViewHolder {
        ConstraintLayout parentLayout;
        ImageView typeIcon;
        TextView nameText;
        TextView dateText;
        View arrowView;
        ImageView companyIcon;

        ViewHolder(View view) {
            parentLayout = view.findViewById(R.id.parent_call_log);
            typeIcon = view.findViewById(R.id.img_call_type);
            nameText = view.findViewById(R.id.text_name);
            dateText = view.findViewById(R.id.text_date);
            arrowView = view.findViewById(R.id.view_arrow_round);
            companyIcon = view.findViewById(R.id.company_icon_iv);
        }

    }
}
