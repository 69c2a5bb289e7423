package com.ty.safepolice.view.sidebarview;

import java.util.Comparator;

/**
 * Orders contacts by sortLetter: named groups that are not a letter (中国, 紧急联系人) first, then A-Z, "#" last.
 */
public class PinyinComparator implements Comparator<GroupMemberBean> {

    @Override
    public int compare(GroupMemberBean o1, GroupMemberBean o2) {
        int r1 = rank(o1.getSortLetter());
        int r2 = rank(o2.getSortLetter());
        if (r1 != r2) {
            return r1 - r2;
        }
        return o1.getSortLetter().compareTo(o2.getSortLetter());
    }

    private int rank(String letter) {
        if (letter.equals("#")) {
            return 2;
        }
        return letter.matches("[A-Z]") ? 1 : 0;
    }
}
