/*
 * Holds a list of project groups and a string-keyed map of project lists; both properties can be
 * reassigned.
 */
package im.tower.plus.android.data.bean

import im.tower.plus.android.data.Project
import im.tower.plus.android.data.ProjectGroup

data class Projects(
    var mGroups: List<ProjectGroup>,
    var mGroupProjects: Map<String, List<Project>>)
