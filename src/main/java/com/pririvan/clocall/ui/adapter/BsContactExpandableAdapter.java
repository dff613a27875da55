/*
 * Feeds an expandable list with contacts grouped under string keys and highlights search matches
 * in each contact row. `groupNames` fixes the order of the groups, and `childMap` maps each group
 * name to that group's contacts. `setData` swaps in all three inputs at once and refreshes the
 * list. `getChildrenCount` prunes nameless contacts from the stored lists, so `getChild` and
 * `getChildView` index into those pruned lists. When a keyword is set, a child row tries to match
 * it in a fixed order: initials (`jp`), then number, then name, then full pinyin (`qp`). Only the
 * first source that matches is highlighted.
 */
package com.pririvan.clocall.ui.adapter;

import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pririvan.clocall.App;
import com.pririvan.clocall.util.HtmlText;
import com.pririvan.clocall.util.PinyinUtils;
import com.pririvan.clocall.R;
import com.pririvan.clocall.view.CircleTextImageView;
import com.pririvan.clocall.vo.BsContactEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class BsContactExpandableAdapter extends BaseExpandableListAdapter {

    /**
     * Group position N is the index into this list, and each entry is also the key used to look up
     * that group's contacts in `childMap`.
     */
    private ArrayList<String> groupNames;
    private HashMap<String, ArrayList<BsContactEntity>> childMap;
    /**
     * A null or empty keyword means plain display; any other value switches child rows to search
     * highlighting.
     */
    private String keyword;

    /**
     * Stores the caller's list and map references as they are, so later pruning in
     * `getChildrenCount` changes the caller's own lists.
     */
    public void setData(
            ArrayList<String> groupNames,
            HashMap<String, ArrayList<BsContactEntity>> childMap,
            String keyword) {
        this.groupNames = groupNames;
        this.childMap = childMap;
        this.keyword = keyword;
        notifyDataSetChanged();
    }

    @Override
    public int getGroupCount() {
        // A null or empty list yields zero groups.
        if (groupNames != null && groupNames.size() > 0) {
            return groupNames.size();
        } else {
            return 0;
        }
    }

    @Override
    public int getChildrenCount(int groupPosition) {

        String groupName = groupNames.get(groupPosition);

        if (!TextUtils.isEmpty(groupName)) {
            ArrayList<BsContactEntity> childList = childMap.get(groupName);
            if (childList != null && childList.size() > 0) {

                // contacts without a name are dropped from the group
                for (Iterator<BsContactEntity> itr = childList.iterator(); itr.hasNext(); ) {
                    BsContactEntity bean = itr.next();
                    if (TextUtils.isEmpty(bean.getName())) {
                        // Removing through the iterator avoids a
                        // `ConcurrentModificationException`. Because the list inside `childMap` is
                        // edited in place, the count returned here matches the positions
                        // `getChild` uses later.
                        itr.remove();
                    }
                }

                return childList.size();
            }
        }

        return 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groupNames.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        String groupKey = groupNames.get(groupPosition);
        ArrayList<BsContactEntity> childList = childMap.get(groupKey);
        // The child position is counted within the pruned list, which is the same list
        // `getChildrenCount` counted.
        return childList.get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions, so a child id is unique only within its own group.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        GroupViewHolder holder;

        // Recycled rows carry their holder in the view tag, so inflation and view lookups happen
        // only once per row view.
        if (convertView == null) {
            convertView = View.inflate(App.Companion.getContext(), R.layout.item_bs_contact_group, null);
            holder = new GroupViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (GroupViewHolder) convertView.getTag();
        }

        String groupName = groupNames.get(groupPosition);

        // The indicator image shows whether the group is expanded or collapsed.
        if (isExpanded) {
            holder.indicatorIcon.setImageResource(R.drawable.ic_contact_group_show);
        } else {
            holder.indicatorIcon.setImageResource(R.drawable.ic_contact_group_hide);
        }

        holder.groupText.setText(groupName);

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        ChildViewHolder holder;

        if (convertView == null) {
            convertView = View.inflate(App.Companion.getContext(), R.layout.item_bs_contact_child, null);
            holder = new ChildViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ChildViewHolder) convertView.getTag();
        }

        final BsContactEntity bean = (BsContactEntity) getChild(groupPosition, childPosition);

        // Contacts without a name get no letter avatar; the child position is passed to
        // `setLetter` together with the name.
        if (!TextUtils.isEmpty(bean.getName())) {
            holder.avatarView.setLetter(bean.getName(), childPosition);
        }

        String name = bean.getName();
        // A null number becomes an empty string, so the HTML parsing and the substring checks
        // below always receive a string.
        String number = bean.getNumber() == null ? "" : bean.getNumber();
        String jp = bean.getJp();
        String qp = bean.getQp();

        Spanned nameSpanned = null;
        Spanned numberSpanned = null;

        if (TextUtils.isEmpty(keyword)) {

            nameSpanned = Html.fromHtml(name);
            numberSpanned = Html.fromHtml(number);

            // With no keyword, the number line is shown with the raw number text.
            holder.extNumberText.setVisibility(View.VISIBLE);
            holder.extNumberText.setText(number);

        } else {

            // Hidden in search mode, but the visibility check at the end shows it again unless the
            // contact's show-number flag is "N".
            holder.extNumberText.setVisibility(View.GONE);

            // The first source that matches wins: initials, then number, then name, then full
            // pinyin.
            if (HtmlText.containsIgnoreCase(jp, keyword)) {

                // The offset found in the initials is passed to `highlightAt` as the position in
                // the name. For example, initials "ab" with keyword "b" give start 1, so the
                // highlight starts at the name's second character.
                int start = jp.toLowerCase().indexOf(keyword.toLowerCase());

                // If the lowercase search finds no offset, the name is shown without highlighting.
                if (start < 0) {
                    nameSpanned = Html.fromHtml(name);
                } else {
                    nameSpanned = HtmlText.highlightAt(name, keyword, start);
                }

                numberSpanned = Html.fromHtml(number);

            } else if (HtmlText.containsIgnoreCase(number, keyword)) {

                // Here the match is highlighted in the number itself, and the name stays plain.
                int start = number.toLowerCase().indexOf(keyword.toLowerCase());

                numberSpanned = HtmlText.highlightAt(number, keyword, start);

                nameSpanned = Html.fromHtml(name);

            } else if (HtmlText.containsIgnoreCase(name, keyword)) {

                int start = name.toLowerCase().indexOf(keyword.toLowerCase());

                if (start < 0) {
                    nameSpanned = Html.fromHtml(name);
                } else {
                    nameSpanned = HtmlText.highlightAt(name, keyword, start);
                }

                numberSpanned = Html.fromHtml(number);


            } else if (HtmlText.containsIgnoreCase(qp, keyword)) {

                // Starts as the plain name, so the row still shows the name when no pinyin prefix
                // contains the keyword.
                Spanned temp = Html.fromHtml(name);

                int nameLen = name.length();

                // find the shortest prefix whose pinyin matches, then the shortest matching tail of it
                for (int i = 1; i <= nameLen; i++) {

                    String left = name.substring(0, i);
                    String leftQP = PinyinUtils.toQuanPin(left);

                    if (leftQP.contains(keyword)) {

                        // Example: a three-character name whose characters convert to "ab", "cd",
                        // "ef", with keyword "de". For i=1 "ab" and i=2 "abcd" there is no match;
                        // i=3 "abcdef" matches. Then j=2 gives "ef" (no match) and j=1 gives
                        // "cdef" (match), so characters 1 to 3 are highlighted.
                        for (int j = i - 1; j >= 0; j--) {

                            String middle = name.substring(j, i);
                            String middleQP = PinyinUtils.toQuanPin(middle);

                            if (middleQP.contains(keyword)) {
                                temp = HtmlText.highlightRange(name, j, i);
                                break;
                            }

                        }

                        // The inner loop always finds a match by j = 0, since that substring
                        // equals `left`; this break then stops the prefix search.
                        break;
                    }

                }

                nameSpanned = temp;
                numberSpanned = Html.fromHtml(number);


            } else {
                nameSpanned = Html.fromHtml(name);
                numberSpanned = Html.fromHtml(number);
            }

        }

        holder.nameText.setText(nameSpanned);
        holder.extNumberText.setText(numberSpanned);


        // The show-number flag overrides both display modes: "N" clears and hides the number, and
        // any other value shows it, even in search mode.
        if ("N".equals(bean.getIsClientShowNumber())) {
            holder.extNumberText.setText("");
            holder.extNumberText.setVisibility(View.GONE);
        } else {
            holder.extNumberText.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }


    /**
     * Caches the avatar, name and number views of a child row.
     */
    private static class ChildViewHolder {
        CircleTextImageView avatarView;
        TextView nameText;
        TextView extNumberText;

        ChildViewHolder(View view) {
            avatarView = view.findViewById(R.id.text_circle_view);
            nameText = view.findViewById(R.id.text_name);
            extNumberText = view.findViewById(R.id.text_ext_number);
        }
    }

    /**
     * Caches the expand indicator and title views of a group row.
     */
    private static class GroupViewHolder {
        ImageView indicatorIcon;
        TextView groupText;

        GroupViewHolder(View view) {
            indicatorIcon = view.findViewById(R.id.img_indicator);
            groupText = view.findViewById(R.id.text_group);
        }
    }

}
