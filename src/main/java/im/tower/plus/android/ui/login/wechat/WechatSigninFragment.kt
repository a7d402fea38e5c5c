/*
 * Email and password form that links an existing account to WeChat using the token from its
 * arguments. Submitting checks that both fields are non-blank, then sends loginByBind through the
 * shared private login pipeline. That pipeline runs the request on the io scheduler, delivers
 * results on the main thread and shows a loading dialog meanwhile. If the server answers
 * need_switch, the stored token is replaced and a confirmation dialog leads to loginBySwitch
 * through the same pipeline. A true result opens the launchpad. All subscriptions live in
 * mDisposables until onDestroy clears them.
 */
package im.tower.plus.android.ui.login.wechat

import android.content.DialogInterface
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import com.blankj.utilcode.util.SnackbarUtils
import com.blankj.utilcode.util.StringUtils
import com.google.android.gms.common.util.InputMethodUtils

import im.tower.plus.android.R
import im.tower.plus.android.data.Error
import im.tower.plus.android.data.source.TowerRepositoryImpl
import im.tower.plus.android.util.ActivityRouter
import im.tower.plus.android.util.RxUtils
import im.tower.plus.android.widget.LoadingDialog
import im.tower.plus.lib.base.ui.app.BaseFragment

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

class WechatSigninFragment : BaseFragment() {
    /**
     * Null until onViewCreated creates it, so each use goes through ?. and does nothing before
     * then.
     */
    private var mLoadingDialog: LoadingDialog? = null
    /**
     * Collects both login and ping subscriptions so that one clear() drops them all. After clear()
     * the container still accepts new ones.
     */
    private val mDisposables = CompositeDisposable()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        mLoadingDialog = LoadingDialog(context)
        /**
         * 登录
         */
        view.findViewById<Button>(R.id.btn_submit).setOnClickListener(object:View.OnClickListener{
            override fun onClick(v: View) {
                InputMethodUtils.hideSoftInput(context, v)

                // The fields are read at click time, so the latest input is used. isTrimEmpty also
                // treats whitespace-only input as empty.
                val account = view.findViewById<EditText>(R.id.edt_name).text?.toString()?: ""
                if (StringUtils.isTrimEmpty(account)) {
                    SnackbarUtils.with(view.findViewById(R.id.container)).setMessage("请输入邮箱").setDuration(Snackbar.LENGTH_SHORT).setBgColor(-0x99ec7).show()
                    return
                }

                val password = view.findViewById<EditText>(R.id.edt_pwd).text?.toString()?: ""
                if (StringUtils.isTrimEmpty(password)) {
                    SnackbarUtils.with(view.findViewById(R.id.container)).setMessage("请输入密码").setDuration(Snackbar.LENGTH_SHORT).setBgColor(-0x99ec7).show()
                    return
                }

                // When no token argument exists, the click ends silently with no message.
                arguments?.getString(ARGS_TOKEN)?.let {
                    login(account, password, it)
                }
            }
        })

        /**
         * 标题
         */
        view.findViewById<TextView>(R.id.title).apply {
            text = "登录"
        }
    }

    /**
     * Disposing here stops a pending login or ping from reaching a destroyed fragment.
     */
    override fun onDestroy() {
        super.onDestroy()

        mDisposables.clear()
    }

    fun switchLogin(title:String){
        AlertDialog.Builder(activity!!).setTitle("该账号已绑定别的微信，是否切换？").setNegativeButton("OK", object:DialogInterface.OnClickListener{
            override fun onClick(dialog: DialogInterface, which: Int) {
                // The confirm button runs the same blank checks as the submit button before
                // calling switch.
                val account = view!!.findViewById<EditText>(R.id.edt_name).text?.toString()?: ""
                if (StringUtils.isTrimEmpty(account)) {
                    SnackbarUtils.with(view!!.findViewById(R.id.container)).setMessage("请输入邮箱").setDuration(Snackbar.LENGTH_SHORT).setBgColor(-0x99ec7).show()
                    return
                }

                val password = view!!.findViewById<EditText>(R.id.edt_pwd).text?.toString()?: ""
                if (StringUtils.isTrimEmpty(password)) {
                    SnackbarUtils.with(view!!.findViewById(R.id.container)).setMessage("请输入密码").setDuration(Snackbar.LENGTH_SHORT).setBgColor(-0x99ec7).show()
                    return
                }

                // At this point the argument holds the bind token from the need_switch error.
                arguments?.getString(ARGS_TOKEN)?.let {
                    switch(account, password, it)
                }
            }
        }).create().show()
    }

    /**
     * Same pipeline as the bind login, but it sends loginBySwitch, which is reached only through
     * the confirmation dialog.
     */
    fun switch(username: String, pwd: String, token: String){
        val loginObservable = TowerRepositoryImpl.getInstance().loginBySwitch(username, pwd, token)
        login(loginObservable)
    }

    fun login(username: String, pwd: String, token: String){
        val loginObservable = TowerRepositoryImpl.getInstance().loginByBind(username, pwd, token)
        login(loginObservable)
    }

    /**
     * Shared by both requests. onComplete here only hides the loading dialog, and onNext and
     * onError(Throwable) both call it, so the dialog closes on a value or a failure. The
     * structured Error overload decides between the switch prompt and a generic message.
     */
    private fun login(loginObservable: Observable<Boolean>) {
        mLoadingDialog?.show()
        // The keyboard is hidden again because this path is also reached from the dialog, not just
        // from the submit button.
        InputMethodUtils.hideSoftInput(context, view!!.findViewById(R.id.container))
        val disposable = loginObservable.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : RxUtils.TowerObserver<Boolean>() {
                override fun onError(e: Throwable) {
                    super.onError(e)
                    onComplete()
                }

                override fun onNext(isLogin: Boolean) {
                    // The dialog is hidden before navigating. A false result leaves the user on
                    // this form with no message.
                    onComplete()
                    if (isLogin) {
                        ActivityRouter.gotoLaunchpadWithClearTask(context)
                    }
                }

                override fun onComplete() {
                    mLoadingDialog?.hide()
                }

                override fun onError(error: Error?) {
                    // A null Error changes nothing on screen.
                    if(error != null){
                        when(error.error){
                            "need_switch" -> {
                                // The stored token is overwritten in place with the bind token
                                // from the error. The later switch call then reads the new value.
                                arguments?.putString(ARGS_TOKEN, error.snsBindToken)
                                // Confirming this dialog calls switch with the bind token just
                                // stored.
                                switchLogin(error.errorDescription)
                            }
                            else -> showError(error.error)
                        }
                    }
                }
            })

        // Registered so that a request still running when the fragment is destroyed is disposed.
        mDisposables.add(disposable)
    }

    private fun showError(error: String) {
        // The message depends on a ping, run off the main thread. If the network answers, the
        // failure is reported as a login error, otherwise as a network error.
        mDisposables.add(RxUtils.availableByPing()
                .subscribe { available ->
                    if (available) {
                        SnackbarUtils.with(view!!.findViewById(R.id.container)).setMessage(getString(R.string.error_login_failure)).setDuration(Snackbar.LENGTH_SHORT).setBgColor(-0x99ec7).show()
                    } else {
                        SnackbarUtils.with(view!!.findViewById(R.id.container)).setMessage(getString(R.string.error_login_netowrk)).setDuration(Snackbar.LENGTH_SHORT).setBgColor(-0x99ec7).show()
                    }
                })

    }

    override fun analyticsTag(): String {
        return "微信登录"
    }

    override fun bindView(): Int {
        return R.layout.fragment_wechat_signin
    }

    companion object {
        private const val ARGS_TOKEN = "ARGS_TOKEN"
        /**
         * Builds the fragment with the token in its arguments, the only place the token is set
         * before a need_switch replaces it.
         */
        fun newInstance(token: String): WechatSigninFragment {
            val loginFragment = WechatSigninFragment()
            val bundle = Bundle()
            bundle.putString(ARGS_TOKEN, token)
            loginFragment.arguments = bundle

            return loginFragment

        }
    }
}
