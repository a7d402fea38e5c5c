package im.tower.plus.android.ui.main.task.darg

import im.tower.plus.android.data.bean.TodoBoxBean

interface BoxOwner {

    /**
     * Nullable, so callers must handle an owner that has no box.
     */
    fun getBox(): TodoBoxBean?

}
