/*
 * Plain holder for a member's id, name, one of three type codes (default member) and a self flag.
 */
package com.galdador.smartplug.family;

class MemberDisplayItem {
    static final int TYPE_ORGANIZER = 0;
    static final int TYPE_MEMBER = 1;
    static final int TYPE_PENDING = 2;

    String memberId;
    String memberName;

    int type = TYPE_MEMBER;
    boolean isSelf = false;
}
