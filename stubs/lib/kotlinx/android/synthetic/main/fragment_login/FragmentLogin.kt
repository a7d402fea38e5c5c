// Stand-in for the Kotlin Android Extensions synthetic accessors of layout fragment_login.xml
// (kotlinx.android.synthetic.main.fragment_login.*): one extension property per view the code uses, found by its id in
// im.tower.plus.android.R. The compiler plugin that generates these does not run in this build.
@file:JvmName("FragmentLoginSynthetic")

package kotlinx.android.synthetic.main.fragment_login

import android.support.v4.app.Fragment
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import im.tower.plus.android.R
import kotlinx.android.synthetic.SyntheticViews

val Fragment.action_text
    get() = SyntheticViews.find<TextView>(this, R.id.action_text)

val Fragment.edt_name
    get() = SyntheticViews.find<EditText>(this, R.id.edt_name)

val Fragment.edt_pwd
    get() = SyntheticViews.find<EditText>(this, R.id.edt_pwd)

val Fragment.edt_captcha
    get() = SyntheticViews.find<EditText>(this, R.id.edt_captcha)

val Fragment.btn_submit
    get() = SyntheticViews.find<Button>(this, R.id.btn_submit)

val Fragment.forgot_password
    get() = SyntheticViews.find<TextView>(this, R.id.forgot_password)

val Fragment.btn_wechat
    get() = SyntheticViews.find<Button>(this, R.id.btn_wechat)

val Fragment.sign_up
    get() = SyntheticViews.find<TextView>(this, R.id.sign_up)

val Fragment.title
    get() = SyntheticViews.find<TextView>(this, R.id.title)

val Fragment.subtitle
    get() = SyntheticViews.find<TextView>(this, R.id.subtitle)

val Fragment.login_info
    get() = SyntheticViews.find<LinearLayout>(this, R.id.login_info)

val Fragment.current_account
    get() = SyntheticViews.find<TextView>(this, R.id.current_account)

val Fragment.container
    get() = SyntheticViews.find<FrameLayout>(this, R.id.container)
