/*
 * Bundles the result of a member lookup into three parts handed in at construction: the
 * sub-groups, the top-level members, and a map from a string key to member lists. The collections
 * are stored and returned as the same references without copying, so callers share them and can
 * change them.
 */
package im.tower.plus.android.data.bean;

import im.tower.plus.android.data.Member;
import im.tower.plus.android.data.SubGroup;

import java.util.List;
import java.util.Map;

public class Members {

    private List<SubGroup> mGroups;
    private List<Member> mMembers;
    private Map<String, List<Member>> groupMembers;

    public Members(List<SubGroup> mGroups, List<Member> mMembers, Map<String, List<Member>> groupMembers) {
        this.mGroups = mGroups;
        this.mMembers = mMembers;
        this.groupMembers = groupMembers;
    }

    /**
     * 获取小 group
     */
    public List<SubGroup> getGroups() {
        return mGroups;
    }

    /**
     * 获取一级组员
     */
    public List<Member> getMembers() {
        return mMembers;
    }

    /**
     * 获取小 group 中的人员
     */
    public Map<String, List<Member>> getGroupMembers() {
        return groupMembers;
    }
}
