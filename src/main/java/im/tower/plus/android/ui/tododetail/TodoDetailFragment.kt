/*
 * Shows one to-do as an MVP load-content-error screen whose content view is a SwipeRefreshLayout
 * wrapping a list, and turns clicks on that list into presenter calls that edit the to-do. The
 * task id comes from the fragment arguments and is passed to every presenter call. Each edit turns
 * the refresh spinner on, and setData or addComment turns it off when the presenter answers. The
 * member sheets open before their data arrives and are filled later through showSelectMemberDialog
 * and showAtMemberDialog.
 */
package im.tower.plus.android.ui.tododetail

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText

import com.blankj.utilcode.util.KeyboardUtils
import com.hannesdorfmann.mosby3.mvp.lce.MvpLceFragment
import com.takisoft.datetimepicker.DatePickerDialog

import im.tower.plus.android.R
import im.tower.plus.android.data.Comment
import im.tower.plus.android.data.Member
import im.tower.plus.android.data.bean.MultiTypeItems
import im.tower.plus.android.util.RxUtils
import im.tower.plus.android.util.TowerLceAnimator
import im.tower.plus.android.widget.MentionEditText
import im.tower.plus.android.widget.SelectMemberDialog
import im.tower.plus.lib.util.ThreeTenTimeUtils
import java.util.Calendar

class TodoDetailFragment : MvpLceFragment<SwipeRefreshLayout, MultiTypeItems, TodoDetailContract.View,
        TodoDetailContract.Presenter>(), TodoDetailContract.View {

    /**
     * Null until onActivityCreated reads it from the arguments; the click handlers read it only
     * when they fire, so they see the loaded value.
     */
    var todoId: String? = null

    /**
     * Built with the fragment, but its callbacks touch the lazy dialogs only on click, when a
     * context exists.
     */
    private val adpter = TodoDetailAdapter(object : TodoDetailAdapter.OnItemClick {
        override fun onTodoCheckBoxClick(checked: Boolean) {
            presenter.todoCompletion(checked, todoId)
            contentView.isRefreshing = true
        }

        override fun onAssignClick() {
            // The sheet is shown empty first; the member list reaches it through
            // showSelectMemberDialog once the presenter has loaded it.
            selectMemberDialog.show()
            presenter.loadProjectMembers()
        }

        override fun onDueClick(currentDue: String) {
            datePickerDialog?.apply {
                // The picker opens on the task's due date when it has one.
                if (currentDue.isNotEmpty()) {
                    // Calendar months are zero-based on both sides, so the month from get() goes
                    // straight into updateDate unchanged.
                    val due = Calendar.getInstance().apply { timeInMillis = ThreeTenTimeUtils.parseToLong(currentDue) }
                    updateDate(due.get(Calendar.YEAR), due.get(Calendar.MONTH), due.get(Calendar.DAY_OF_MONTH))
                }
                // With no due date, the picker keeps whatever date it last showed.
                show()
            }
        }

        override fun onDescClick(currentDesc: String) {
            // One EditText is reused across openings, so it is reset to the current description
            // each time.
            descInputView.setText(currentDesc)
            descInputDialog?.show()
        }
    })

    private val selectMemberDialog: SelectMemberDialog by lazy {
        SelectMemberDialog(context, object : SelectMemberDialog.OnItemClickListener {
            override fun onCancel() {
            }

            override fun onSelect(selectMember: List<Member>) {
                // The sheet hands back its picks here; the first one is assigned.
                selectMember.firstOrNull()?.let { onItemClick(it) }
            }

            override fun onItemClick(member: Member) {
                // hideDialog hides both member sheets, whichever one raised the click.
                hideDialog()
                presenter.todoAssignment(member.id, todoId)
                contentView.isRefreshing = true
            }
        })
    }

    private val atMemberDialog: SelectMemberDialog by lazy {
        SelectMemberDialog(context, object : SelectMemberDialog.OnItemClickListener {
            override fun onCancel() {
            }

            override fun onSelect(selectMember: List<Member>) {
                // Inserted as mentions, so todoComment posts each as the member's link.
                view?.findViewById<MentionEditText>(R.id.comment_input_edit)?.addMentionText(selectMember)
            }

            override fun onItemClick(member: Member) {
                hideDialog()
                // Unlike onSelect, this adds the name as typed text followed by a space, and it
                // needs the fragment view to exist.
                view!!.findViewById<MentionEditText>(R.id.comment_input_edit).text?.run {
                    append("@${member.nickname.trim()} ")
                }
            }
        })
    }

    private fun hideDialog() {
        atMemberDialog.hide()
        selectMemberDialog.hide()
    }

    /**
     * Lazy caches a null result too; its first access is in onViewCreated, where a context is
     * present.
     */
    private val datePickerDialog: DatePickerDialog? by lazy {
        context?.let { DatePickerDialog(it) }
    }

    private val descInputView: EditText by lazy {
        EditText(context)
    }

    private val descInputDialog: Dialog? by lazy {
        context?.let {
            AlertDialog.Builder(it).setTitle("任务描述")
                    .setView(descInputView)
                    .setPositiveButton("确定") { _, _ ->
                        contentView.isRefreshing = true
                        // Reads the text only when the positive button is pressed, so edits made
                        // while the dialog is open are sent.
                        presenter.todoDesc(descInputView.editableText.toString(), todoId)
                    }
                    .create()
        }
    }

    override fun showSelectMemberDialog(list: List<Member>) {
        selectMemberDialog.showMembers(RxUtils.Member2MembersFunction().apply(list))
    }

    override fun showAtMemberDialog(list: List<Member>) {
        atMemberDialog.showMembers(RxUtils.Member2MembersFunction().apply(list))
    }

    /**
     * Swaps the standard content animation for the app's own, switching between the loading,
     * content and error views.
     */
    override fun animateContentViewIn() {
        TowerLceAnimator.showContent(loadingView, contentView, errorView)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_todo_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(context)
        view.findViewById<RecyclerView>(R.id.recyclerView).adapter = adpter
        (activity as AppCompatActivity).title = "任务详情"
        (activity as AppCompatActivity).supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // A pull-to-refresh reloads with pullToRefresh true, so the spinner stays as the loading
        // indicator.
        contentView.setOnRefreshListener { loadData(true) }
        datePickerDialog?.apply {
            setButton(DialogInterface.BUTTON_NEUTRAL, "清除") { _, _ ->
                contentView.isRefreshing = true
                // An empty due date clears it.
                presenter.todoDue("", todoId)
            }
            setOnDateSetListener { _, year, month, dayOfMonth ->
                contentView.isRefreshing = true
                // The picker's month is zero-based, so month 2 and day 5 give "<year>-3-5", with
                // no zero padding.
                presenter.todoDue("$year-${month + 1}-$dayOfMonth", todoId)
            }
        }
        view.findViewById<MentionEditText>(R.id.comment_input_edit).setOnClickListener {
            KeyboardUtils.showSoftInput(it)
        }
        view.findViewById<Button>(R.id.comment_input_add).setOnClickListener {
            // Panning instead of resizing keeps the layout in place while the extra panel replaces
            // the keyboard.
            activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
            view.findViewById<View>(R.id.comment_input_ext).visibility = View.VISIBLE
            KeyboardUtils.hideSoftInput(view.findViewById<MentionEditText>(R.id.comment_input_edit))
        }
        view.findViewById<Button>(R.id.comment_input_enter).setOnClickListener {
            val textWithMention = view.findViewById<MentionEditText>(R.id.comment_input_edit).textWithMention
            // An empty input sends nothing and leaves the spinner off.
            if (textWithMention.isEmpty()) return@setOnClickListener
            // The input is cleared before the request, so the text is not kept if the request
            // fails.
            view.findViewById<MentionEditText>(R.id.comment_input_edit).setText("")
            contentView.isRefreshing = true
            presenter.todoComment(textWithMention, todoId)
        }
        view.findViewById<MentionEditText>(R.id.comment_input_edit).setOnMentionInputListener(object : MentionEditText.OnMentionInputListener {
            // Typing the mention character hides the keyboard and opens the team sheet, which is
            // filled when loadTeamMembers answers.
            override fun onMentionCharacterInput(s: String?) {
                KeyboardUtils.hideSoftInput(view.findViewById<MentionEditText>(R.id.comment_input_edit))
                presenter.loadTeamMembers()
                atMemberDialog.show()
            }
        })
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        todoId = arguments?.getString(TODO_ID)
        loadData(false)
    }

    override fun getErrorMessage(e: Throwable?, pullToRefresh: Boolean): String {
        // Every failure shows the same message, whether or not it came from a pull-to-refresh.
        return "Error"
    }

    override fun createPresenter(): TodoDetailContract.Presenter {
        return TodoDetailPresenter()
    }

    override fun loadData(pullToRefresh: Boolean) {
        presenter.loadData(pullToRefresh, todoId)
    }

    override fun setData(data: MultiTypeItems?) {
        adpter.setData(data)
        // Ends the spinner started by any edit or refresh, since the presenter answers with fresh
        // data.
        contentView.isRefreshing = false
    }

    override fun addComment(comment: Comment) {
        contentView.isRefreshing = false
        // addComment returns the new row's position, so the list scrolls to the new comment.
        val position = adpter.addComment(comment)
        view!!.findViewById<RecyclerView>(R.id.recyclerView).scrollToPosition(position)
    }

    companion object {

        /**
         * The argument key under which newInstance stores the to-do id and onActivityCreated reads
         * it back.
         */
        const val TODO_ID: String = "todoId"

        fun newInstance(todoId: String) =
                TodoDetailFragment().apply {
                    arguments = Bundle().apply {
                        putString(TODO_ID, todoId)
                    }
                }

        fun newInstance(args: Bundle?) =
                TodoDetailFragment().apply {
                    arguments = args
                }
    }
}
