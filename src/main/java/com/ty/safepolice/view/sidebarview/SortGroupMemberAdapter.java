/*
 * Binds a list of GroupMemberBean to recycled rows and answers SectionIndexer queries from each
 * contact's sortLetter. A row shows its header when it is the first row of its section, found by
 * asking getPositionForSection for the section of its own position. setContacts and
 * setShowCheckbox both call notifyDataSetChanged, so the list redraws after either change.
 */
package com.ty.safepolice.view.sidebarview;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.ty.safepolice.R;

import java.util.List;

/**
 * Address book rows: a letter header at the start of each group, a coloured initial, name, phone and
 * (when showCheckbox) a checkbox.
 */
public class SortGroupMemberAdapter extends BaseAdapter implements SectionIndexer {
    private Context context;
    private List<GroupMemberBean> contacts;
    private boolean showCheckbox = false;

    public SortGroupMemberAdapter(Context context, List<GroupMemberBean> contacts) {
        this.context = context;
        this.contacts = contacts;
    }

    public List<GroupMemberBean> getContacts() {
        return contacts;
    }

    public void setContacts(List<GroupMemberBean> contacts) {
        this.contacts = contacts;
        notifyDataSetChanged();
    }

    public boolean getShowCheckbox() {
        return showCheckbox;
    }

    public void setShowCheckbox(boolean showCheckbox) {
        this.showCheckbox = showCheckbox;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return contacts.size();
    }

    @Override
    public Object getItem(int position) {
        return contacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable across list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.sort_group_member_item, parent, false);
            holder = new ViewHolder();
            holder.letter = (TextView) convertView.findViewById(R.id.sort_item_letter);
            holder.initial = (TextView) convertView.findViewById(R.id.sort_item_initial);
            holder.name = (TextView) convertView.findViewById(R.id.sort_item_name);
            holder.phone = (TextView) convertView.findViewById(R.id.sort_item_phone);
            holder.check = (CheckBox) convertView.findViewById(R.id.sort_item_check);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        GroupMemberBean bean = contacts.get(position);
        // Header only on a section's first row: with sortLetters A, A, B, rows 0 and 2 show A and
        // B and row 1 hides its header. Both branches set visibility because convertView may come
        // from a row in the other state.
        if (position == getPositionForSection(getSectionForPosition(position))) {
            holder.letter.setVisibility(View.VISIBLE);
            holder.letter.setText(bean.getSortLetter());
        } else {
            holder.letter.setVisibility(View.GONE);
        }
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(bean.getColor());
        holder.initial.setBackgroundDrawable(circle);
        // First character of the name; an empty name gives an empty initial.
        holder.initial.setText(bean.getName().length() > 0 ? bean.getName().substring(0, 1) : "");
        holder.name.setText(bean.getName());
        holder.phone.setText(bean.getPhone());
        holder.check.setVisibility(showCheckbox ? View.VISIBLE : View.GONE);
        // Every field is set on each bind, so values from a recycled row never remain.
        holder.check.setChecked(bean.isSelected());
        return convertView;
    }

    @Override
    public Object[] getSections() {
        // No section objects are offered; sections are only the character codes used below.
        return null;
    }

    /**
     * The section of a row is the char code of the first character of its sortLetter.
     */
    @Override
    public int getSectionForPosition(int position) {
        // For A this is 65; the sortLetter must be non-empty.
        return contacts.get(position).getSortLetter().charAt(0);
    }

    @Override
    public int getPositionForSection(int section) {
        for (int i = 0; i < getCount(); i++) {
            // Scans from the top and returns the first row whose upper-cased first character
            // equals the code, or -1 when no row matches.
            if (contacts.get(i).getSortLetter().toUpperCase().charAt(0) == section) {
                return i;
            }
        }
        return -1;
    }

    private static class ViewHolder {
        TextView letter;
        TextView initial;
        TextView name;
        TextView phone;
        CheckBox check;
    }
}
