/*
 * Landing screen of the WeChat flow, holding only a title, two buttons and a help link. The token
 * from its arguments is never used here. It is only forwarded through ActivityRouter to the
 * sign-in or sign-up screen. The fragment must be built through newInstance, because that is the
 * only place the token is put into its arguments.
 */
package im.tower.plus.android.ui.login.wechat

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.TextView

import cn.iwgang.simplifyspan.SimplifySpanBuild
import cn.iwgang.simplifyspan.customspan.CustomClickableSpan
import cn.iwgang.simplifyspan.other.OnClickableSpanListener
import cn.iwgang.simplifyspan.unit.SpecialClickableUnit
import cn.iwgang.simplifyspan.unit.SpecialTextUnit

import im.tower.plus.android.R
import im.tower.plus.android.util.ActivityRouter
import im.tower.plus.android.util.Constants
import im.tower.plus.lib.base.ui.app.BaseFragment

class WechatLoginFragment : BaseFragment() {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        /**
         * 登录
         */
        view.findViewById<TextView>(R.id.sign_in).setOnClickListener(object:View.OnClickListener{
            override fun onClick(view: View) {
                // The token is read from the arguments when the button is clicked. If the fragment
                // was built without them, null is passed on.
                ActivityRouter.gotoWechatSignin(context, arguments?.getString(ARGS_TOKEN))
            }
        })

        /**
         * 注册
         */
        view.findViewById<TextView>(R.id.sign_up).setOnClickListener(object:View.OnClickListener{
            override fun onClick(view: View) {
                // Same forwarding as the sign-in button, but to the sign-up screen.
                ActivityRouter.gotoWechatSignup(context, arguments?.getString(ARGS_TOKEN))
            }
        })

        /**
         * 标题
         */
        view.findViewById<TextView>(R.id.title).apply {
            text = "登录"
        }
        /**
         * 了解如何加入已有团队
         */
        view.findViewById<TextView>(R.id.copy_right_text).apply {
            // A plain question line is followed by a colored span whose click opens the help page.
            // The span is bound to the same TextView that is being filled.
            text = SimplifySpanBuild()
                .append("你的公司已经正在使用 Tower ？\n")
                .append(SpecialTextUnit("了解如何加入已有团队", Color.parseColor("#44acb6")).setClickableUnit(SpecialClickableUnit(view.findViewById(R.id.copy_right_text), object : OnClickableSpanListener {
                    override fun onClick(textView: TextView, clickableSpan: CustomClickableSpan) {
                        howToJoinTeam()
                    }
                }))).build()
        }
    }

    private fun howToJoinTeam(){
        ActivityRouter.gotoWebView(context, Constants.URL.howToJoinTeam)
    }

    override fun analyticsTag(): String {
        return "微信登录"
    }

    override fun bindView(): Int {
        return R.layout.fragment_wechat_login
    }

    companion object {
        private const val ARGS_TOKEN = "ARGS_TOKEN"
        /**
         * Keeping the token in the arguments bundle, rather than in a field, lets Android restore
         * it when it re-creates the fragment.
         */
        fun newInstance(token: String): WechatLoginFragment {
            val loginFragment = WechatLoginFragment()
            val bundle = Bundle()
            bundle.putString(ARGS_TOKEN, token)
            loginFragment.arguments = bundle

            return loginFragment

        }
    }
}
