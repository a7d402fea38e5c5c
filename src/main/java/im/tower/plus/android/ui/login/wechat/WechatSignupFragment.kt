/*
 * Signup screen that creates a new team from a nickname and a team name, using a token handed in
 * through newInstance's arguments. A click on the create button rejects blank fields with a
 * snackbar, then calls createTeam, which runs the repository's loginByCreate on an IO thread and
 * delivers results on the main thread. A true result opens the launchpad and clears the task;
 * error results go to showError, which pings the network before choosing the message. Every
 * subscription is held in mDisposables until onDestroy. The terms line under the form carries a
 * clickable span that opens the agreement page in a web view.
 */
package im.tower.plus.android.ui.login.wechat

import android.graphics.Color
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import cn.iwgang.simplifyspan.SimplifySpanBuild
import cn.iwgang.simplifyspan.customspan.CustomClickableSpan
import cn.iwgang.simplifyspan.other.OnClickableSpanListener
import cn.iwgang.simplifyspan.unit.SpecialClickableUnit
import cn.iwgang.simplifyspan.unit.SpecialTextUnit

import com.blankj.utilcode.util.SnackbarUtils
import com.blankj.utilcode.util.StringUtils
import com.google.android.gms.common.util.InputMethodUtils

import im.tower.plus.android.R
import im.tower.plus.android.data.Error
import im.tower.plus.android.data.source.TowerRepositoryImpl
import im.tower.plus.android.util.ActivityRouter
import im.tower.plus.android.util.Constants
import im.tower.plus.android.util.RxUtils
import im.tower.plus.android.widget.LoadingDialog
import im.tower.plus.lib.base.ui.app.BaseFragment

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class WechatSignupFragment : BaseFragment() {
    /**
     * Holds both the create-team and the ping subscriptions, so onDestroy can dispose all of them
     * in one call.
     */
    private val mDisposables = CompositeDisposable()
    /**
     * Built in onViewCreated, shown when createTeam starts, and hidden by the observer on the
     * success and Throwable error paths.
     */
    private var mLoadingDialog: LoadingDialog? = null

    companion object {
        private const val ARGS_TOKEN = "ARGS_TOKEN"

        /**
         * The token is stored under ARGS_TOKEN and read back only on a create click, so a fragment
         * built any other way never reaches createTeam.
         */
        fun newInstance(token: String): WechatSignupFragment {
            val fragment = WechatSignupFragment()
            val args = Bundle()
            args.putString(ARGS_TOKEN, token)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        mLoadingDialog = LoadingDialog(context)

        view.findViewById<Button>(R.id.create).setOnClickListener(object : android.view.View.OnClickListener {

            override fun onClick(view: View) {
                // The keyboard closes before validation, so it also closes when the input is
                // rejected.
                InputMethodUtils.hideSoftInput(context, view)

                val nickname = this@WechatSignupFragment.view!!.findViewById<EditText>(R.id.nikename).text?.toString()

                // isTrimEmpty counts null and whitespace-only text as empty, so input such as "  "
                // stops the click here and the team name is never read.
                if (StringUtils.isTrimEmpty(nickname)) {
                    SnackbarUtils.with(this@WechatSignupFragment.view!!.findViewById(R.id.container))
                            .setMessage("请输入你的名称")
                            .setDuration(Snackbar.LENGTH_SHORT)
                            .setBgColor(0xFFF66139.toInt())
                            .show()

                    return
                }

                val teamName = this@WechatSignupFragment.view!!.findViewById<EditText>(R.id.teamName).text?.toString()

                if (StringUtils.isTrimEmpty(teamName)) {
                    SnackbarUtils.with(this@WechatSignupFragment.view!!.findViewById(R.id.container))
                            .setMessage("请输入你的团队名称")
                            .setDuration(Snackbar.LENGTH_SHORT)
                            .setBgColor(0xFFF66139.toInt())
                            .show()

                    return
                }

                // Both values passed the blank checks above, so the !! cannot fail. If the
                // arguments or the token are missing, a valid click does nothing.
                arguments?.getString(ARGS_TOKEN)?.let {
                    createTeam(nickname!!, teamName!!, it)
                }


            }
        })

        view.findViewById<TextView>(R.id.title).text = "创建新团队"

        // The leading sentence is plain text. Only the bracketed terms unit gets the colour and
        // the click handler, which calls agreement.
        view.findViewById<TextView>(R.id.copy_right_text).text = SimplifySpanBuild()
                .append("点击开始使用按钮表示你已阅读并同意")
                .append(SpecialTextUnit("《Tower 服务条款》", Color.parseColor("#44acb6"))
                        .setClickableUnit(SpecialClickableUnit(view.findViewById<TextView>(R.id.copy_right_text), object : OnClickableSpanListener {
                            override fun onClick(view: TextView, spanUnit: CustomClickableSpan) {
                                agreement()
                            }
                        }))
                )
                .build()
    }

    override fun analyticsTag(): String {
        return "微信创建"
    }

    override fun onDestroy() {
        super.onDestroy()
        // clear disposes every held subscription, so a result that arrives late no longer reaches
        // the observer or showError.
        mDisposables.clear()
    }

    override fun bindView(): Int {
        return R.layout.fragment_wechat_signup
    }

    private fun agreement() {
        ActivityRouter.gotoWebView(context, Constants.URL.agreement)
    }

    /**
     * Callers pass a nickname and a team that are already non-blank. The loading dialog appears
     * before the request is subscribed.
     */
    private fun createTeam(nickname: String, team: String, token: String) {
        mLoadingDialog?.show()

        val observer = object : RxUtils.TowerObserver<Boolean>() {
            override fun onNext(isLogin: Boolean) {
                // The dialog is hidden before the flag is checked. A false result leaves the user
                // on this screen with the dialog closed.
                onComplete()
                if (isLogin) {
                    ActivityRouter.gotoLaunchpadWithClearTask(context)
                }
            }

            // Only a non-null Error shows a message. A null one is ignored.
            override fun onError(e: Error?) {
                e?.let {
                    showError(it.error)
                }
            }

            // The base class handles the Throwable first, and then the dialog is hidden here,
            // because this path never reaches onNext.
            override fun onError(e: Throwable) {
                super.onError(e)
                onComplete()
            }

            override fun onComplete() {
                mLoadingDialog?.hide()
            }
        }
        // The request runs on the IO scheduler, and every observer callback runs on the main
        // thread, where it touches the dialog and the views.
        val disposable: Disposable = TowerRepositoryImpl.getInstance().loginByCreate(nickname, team, token)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(observer)
        mDisposables.add(disposable)
    }

    private fun showError(error: String) {
        // Shows the server's message when the network answers a ping, run off the main thread,
        // and the generic network-error string otherwise.
        mDisposables.add(RxUtils.availableByPing()
                .subscribe { available ->
                    if (available) {
                        // The server's error text is appended to a fixed prefix.
                        SnackbarUtils.with(this@WechatSignupFragment.view!!.findViewById(R.id.container))
                                .setMessage("未知错误：$error")
                                .setDuration(Snackbar.LENGTH_SHORT)
                                .setBgColor(0xFFF66139.toInt())
                                .show()
                    } else {
                        SnackbarUtils.with(this@WechatSignupFragment.view!!.findViewById(R.id.container))
                                .setMessage(getString(R.string.error_login_netowrk))
                                .setDuration(Snackbar.LENGTH_SHORT)
                                .setBgColor(0xFFF66139.toInt())
                                .show()
                    }
                })
    }
}
