/*
 * Request body for creating a project, with the name, description and member id list nested under
 * project.
 */
package im.tower.plus.android.data.v1;

import im.tower.plus.android.data.Member;

import java.util.ArrayList;
import java.util.List;

public class ProjectBean {
    private Bean project;

    public ProjectBean(String name) {
        project = new Bean(name);
    }

    /**
     * Reduces the members to their ids in list order; for example, members with ids 7 and 9 give
     * member_ids [7, 9]. A null list gives an empty id list, and desc is overwritten with the
     * argument even when that is null.
     */
    public ProjectBean(String name, String desc, List<Member> members) {
        this(name);

        List<String> memberIds = new ArrayList<>();

        if (members != null) {
            for (Member member : members) {
                memberIds.add(member.getId());
            }
        }

        this.project.desc = desc;
        this.project.member_ids = memberIds;
    }

    public Bean getProject() {
        return project;
    }

    public void setProject(Bean project) {
        this.project = project;
    }

    private static class Bean {
        String name;
        /**
         * Defaults to empty text, so a project built from a name alone still carries a
         * description; member_ids stays null in that case.
         */
        String desc = "";
        List<String> member_ids;

        Bean(String name) {
            this.name = name;
        }

        public Bean(String name, String desc, List<String> member_ids) {
            this.name = name;
            this.desc = desc;
            this.member_ids = member_ids;
        }
    }

}
