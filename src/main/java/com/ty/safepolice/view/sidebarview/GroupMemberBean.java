/*
 * Plain mutable holder for one contact. sortLetter decides its place and header in the sorted
 * list, color fills the round initial, and selected drives the row's checkbox.
 */
package com.ty.safepolice.view.sidebarview;

/**
 * One contact of the address book list.
 */
public class GroupMemberBean {
    private String name;
    private String phone;
    /**
     * Read with charAt(0) by SortGroupMemberAdapter, so it must be non-null and non-empty for rows
     * shown there.
     */
    private String sortLetter;
    private boolean selected;
    private int color;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getSortLetter() {
        return sortLetter;
    }

    public void setSortLetter(String sortLetter) {
        this.sortLetter = sortLetter;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }
}
