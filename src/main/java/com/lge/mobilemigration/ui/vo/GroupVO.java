/*
 * Immutable pair of a group id and its state, both set once by the constructor and only read back
 * through the two getters.
 */
package com.lge.mobilemigration.ui.vo;

/**
 * State of one category group (300 PIMS, 500 apps, 700 media) sent from the service to the
 * progress screen: 10 waiting, 11 backing up, 12 complete, 13 fail.
 */
public class GroupVO {
    private int mGroupId;
    private int mState;

    public GroupVO(int groupId, int state) {
        mGroupId = groupId;
        mState = state;
    }

    public int getGroupId() {
        return mGroupId;
    }

    public int getState() {
        return mState;
    }
}
