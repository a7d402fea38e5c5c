/*
 * Drives the sign-in screen, which switches in place between a credentials form and a two-factor
 * code form by toggling view visibility. Button taps, the keyboard Go action and clickable text
 * spans all lead into submit, which validates input locally and passes email, password and code to
 * the presenter. The presenter answers through the View callbacks: loading dialog, two-factor
 * page, error tips or navigation. A WeChat login is started through WechatClient and its result
 * comes back as an RxBus event, so the fragment registers on the bus in onCreate and unregisters
 * in onDestroy. The presenter is normally attached by newInstance, and otherwise created lazily on
 * first use.
 */
package im.tower.plus.android.ui.login

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.TextView

import cn.iwgang.simplifyspan.SimplifySpanBuild
import cn.iwgang.simplifyspan.other.OnClickableSpanListener
import cn.iwgang.simplifyspan.unit.SpecialClickableUnit
import cn.iwgang.simplifyspan.unit.SpecialTextUnit

import com.blankj.utilcode.util.SnackbarUtils
import com.hwangjr.rxbus.annotation.Subscribe

import im.tower.plus.android.R
import im.tower.plus.android.network.wechat.WechatClient
import im.tower.plus.android.util.ActivityRouter
import im.tower.plus.android.util.Constants
import im.tower.plus.android.util.RxBus
import im.tower.plus.android.util.RxBusEvent
import im.tower.plus.android.util.RxUtils
import im.tower.plus.android.util.ServiceRouter
import im.tower.plus.android.widget.LoadingDialog
import im.tower.plus.lib.base.ui.app.BaseFragment

import io.reactivex.disposables.CompositeDisposable
import kotlinx.android.synthetic.main.fragment_login.*

class LoginFragment : BaseFragment(), LoginContract.View {

    // Returns the attached presenter, or creates and attaches a LoginPresenter if none is set yet,
    // as happens for a fragment recreated without newInstance. It is synchronized so that two
    // callers can't each create one.
    @Synchronized
    override fun getPresenter(): LoginContract.Presenter {
            if (mPresenter == null) {
                mPresenter = LoginPresenter(this)
            }
            return mPresenter!!
        }
    // Called from LoginPresenter's init block, which is how newInstance wires the pair together.
    override fun setPresenter(presenter: LoginContract.Presenter) {
            this.mPresenter = presenter
        }

    private var mPresenter: LoginContract.Presenter? = null
    private var mLoadingDialog: LoadingDialog? = null
    // Holds the ping check started by showErrorTips; onDestroy clears it so that a late result is
    // dropped.
    private val mDisposables = CompositeDisposable()
    private var mInputMethodManager: InputMethodManager? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ServiceRouter.refreshTodoWidget(context)
        getPresenter().subscribe()
        // Registering lets RxBus deliver WeChatLogin events to onWeChatCallBack; onDestroy must
        // undo it.
        RxBus.getInstance().register(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        getPresenter().unsubscribe()
        mDisposables.clear()
        RxBus.getInstance().unregister(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mLoadingDialog = LoadingDialog(context)

        // Builds one line with two clickable parts: the first reruns submit to send the two-factor
        // code, and the second returns to the blank login form.
        action_text?.text = SimplifySpanBuild()
                .append(SpecialTextUnit(getString(R.string.send_two_factor_code), Color.parseColor("#44acb6"))
                        .setClickableUnit(SpecialClickableUnit(action_text, OnClickableSpanListener { view, clickableSpan -> submit() })))
                .append(getString(R.string.or))
                .append(SpecialTextUnit(getString(R.string.cancel_login), Color.parseColor("#44acb6"))
                        .setClickableUnit(SpecialClickableUnit(action_text, OnClickableSpanListener { view, clickableSpan -> showLoginPage() })))
                .build()

        // Pressing Go on the password or code keyboard submits the form, just like tapping the
        // button.
        edt_pwd?.setOnEditorActionListener(mEditorActionListener)
        edt_captcha?.setOnEditorActionListener(mEditorActionListener)
        sign_up?.text = SimplifySpanBuild()
                .append(getString(R.string.no_account))
                .append(SpecialTextUnit(getString(R.string.registered), Color.parseColor("#44acb6"))
                        .setClickableUnit(SpecialClickableUnit(sign_up, OnClickableSpanListener { view, clickableSpan -> signUp() })))
                .build()
        btn_submit.setOnClickListener { submit() }
        forgot_password.setOnClickListener { forgotPassword() }
        btn_wechat.setOnClickListener { wechatClick() }
    }

    private fun wechatClick() {
        // Only starts the WeChat flow; the result arrives later through onWeChatCallBack.
        WechatClient.instance.sendLogin()
    }

    // Receives the authorization code posted on RxBus after a WeChat login and hands it to the
    // presenter, which reports back through the same callbacks as a password login.
    @Subscribe
    fun onWeChatCallBack(weChatLogin: RxBusEvent.WeChatLogin) {
        Log.d("WWWXEntryActivity", weChatLogin.resp.code)
        getPresenter().loginByWechat(weChatLogin.resp.code)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Kept for login, which hides the keyboard before sending the request.
        mInputMethodManager = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Starts on the credentials form with every field empty.
        showLoginPage()
        WechatClient.instance
    }

    // On the two-factor page the name and password fields are hidden but keep their text, so this
    // method revalidates them and sends them again together with the code.
    private fun submit() {
        // Reset errors.
        edt_name?.error = null
        edt_pwd?.error = null

        // Store values at the time of the login attempt.
        val email = edt_name?.text.toString()
        val password = edt_pwd?.text.toString()
        val captcha = edt_captcha?.text.toString()

        var cancel = false
        var focusView: View? = null

        // Check for a valid password.
        if (!isPasswordValid(password)) {
            // The password is checked before the email so that, when both fail, focusView ends on
            // edt_name; for example, email "bob" with password "12345" marks both fields and
            // focuses the name.
            edt_pwd?.error = getString(R.string.error_invalid_password)
            focusView = edt_pwd
            cancel = true
        }

        // Check for a valid email address.
        if (TextUtils.isEmpty(email)) {
            edt_name?.error = getString(R.string.error_field_required)
            focusView = edt_name
            cancel = true
        } else if (!isEmailValid(email)) {
            edt_name?.error = getString(R.string.error_invalid_email)
            focusView = edt_name
            cancel = true
        }

        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView?.requestFocus()
        } else {
            login(email, password, captcha)
        }
    }

    private fun forgotPassword() {
        ActivityRouter.gotoWebView(context, Constants.URL.forgotPassword)
    }

    private fun signUp() {
        ActivityRouter.gotoWebView(context, Constants.URL.signUp)
    }

    // Dismisses the keyboard using the password field's window token and drops its focus before
    // the presenter starts the request and shows the loading dialog.
    private fun login(email: String, password: String, captcha: String) {
        mInputMethodManager?.hideSoftInputFromWindow(edt_pwd?.getWindowToken(), 0)
        edt_pwd?.clearFocus()
        getPresenter().login(email, password, captcha)
    }

    override fun showWechatLogin(token: String) {
        ActivityRouter.gotoWechatLogin(context, token)
    }

    // The dialog is null only before onViewCreated, and in that case the call is ignored.
    override fun showLoadingDialog() {
        if (mLoadingDialog != null) {
            mLoadingDialog!!.show()
        }
    }

    override fun hideLoadingDialog() {
        if (mLoadingDialog != null) {
            mLoadingDialog!!.hide()
        }
    }

    // Restores the credentials form and empties all three inputs, so cancelling two-factor entry
    // also discards the typed email and password.
    override fun showLoginPage() {
        title?.setText(R.string.sign_in)
        btn_submit?.setText(R.string.sign_in)
        title?.visibility = View.VISIBLE
        subtitle?.visibility = View.GONE
        edt_pwd?.visibility = View.VISIBLE
        edt_name?.visibility = View.VISIBLE
        edt_captcha?.visibility = View.GONE
        login_info?.visibility = View.GONE
        forgot_password?.visibility = View.VISIBLE
        sign_up?.visibility = View.VISIBLE
        // 清空输入框
        edt_pwd?.setText("")
        edt_name?.setText("")
        edt_captcha?.setText("")
    }

    // current_account is filled from edt_name before that field is hidden; name and password are
    // left untouched because submit sends them again with the code.
    override fun show2FAPage() {
        title?.setText(R.string.two_factor_auth)
        subtitle?.setText(R.string.two_factor_auth_tips)
        btn_submit?.setText(R.string.verification)
        current_account?.text = getString(R.string.current_account, edt_name?.text.toString())
        // 清空验证码
        edt_captcha?.setText("")
        edt_captcha?.isFocusable = true
        title?.visibility = View.VISIBLE
        subtitle?.visibility = View.VISIBLE
        edt_pwd?.visibility = View.GONE
        edt_name?.visibility = View.GONE
        edt_captcha?.visibility = View.VISIBLE
        login_info?.visibility = View.VISIBLE
        forgot_password?.visibility = View.GONE
        sign_up?.visibility = View.GONE
    }

    // Finishing the host activity means the login screen is not returned to from the launchpad.
    override fun gotoLaunchpad() {
        ActivityRouter.gotoLaunchpad(context)

        if (activity != null) {
            activity!!.finish()
        }
    }

    override fun showErrorTips() {
        // A successful ping, run off the main thread, means the network works and the server
        // rejected the login. Otherwise a network error is shown.
        mDisposables.add(RxUtils.availableByPing()
                .subscribe { available ->
                    if (available) {
                        SnackbarUtils.with(container)
                                .setMessage(getString(R.string.error_login_failure))
                                .setDuration(Snackbar.LENGTH_SHORT)
                                .setBgColor(-0x99ec7)
                                .show()
                    } else {
                        SnackbarUtils.with(container)
                                .setMessage(getString(R.string.error_login_netowrk))
                                .setDuration(Snackbar.LENGTH_SHORT)
                                .setBgColor(-0x99ec7)
                                .show() // 红色
                    }
                })
    }

    // Only requires an '@' anywhere: "a@" passes and "bob" fails.
    private fun isEmailValid(email: String): Boolean {
        return email.contains("@")
    }

    // Rejects empty input and anything shorter than six characters: "12345" fails and "123456"
    // passes.
    private fun isPasswordValid(password: String): Boolean {
        return !TextUtils.isEmpty(password) && password.length >= 6
    }

    // Returns true only for IME_ACTION_GO, which consumes the action; other actions fall through
    // to default handling. As a property initializer it is set during construction, before
    // onViewCreated attaches it.
    private val mEditorActionListener = TextView.OnEditorActionListener { _, id, _ ->
        if (id == EditorInfo.IME_ACTION_GO) {
            submit()
            return@OnEditorActionListener true
        }
        false
    }

    override fun enableAnalytics(): Boolean {
        return true
    }

    // Reports the TAG constant as this screen's analytics name.
    override fun analyticsTag(): String {
        return TAG
    }

    // Layout resource handed to BaseFragment; the kotlinx synthetic view properties used above
    // come from fragment_login.
    override fun bindView(): Int {
        return R.layout.fragment_login
    }

    companion object {
        private val TAG = "登录"

        fun newInstance(): LoginFragment {
            val args = Bundle()
            val fragment = LoginFragment()
            fragment.arguments = args

            // The presenter's init calls setPresenter on the fragment, so the fragment keeps the
            // instance even though this result is discarded.
            LoginPresenter(fragment)

            return fragment
        }
    }
}
