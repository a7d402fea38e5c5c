/*
 * Turns a push intent into PushData by reading a JSON string, logging it and binding it to
 * LeanCloudBean with fastjson. Both entry points return null for a missing source, a null bean, an
 * empty uri or any exception.
 */
package im.tower.plus.lib.pusher

import android.content.Intent
import android.text.TextUtils

import com.alibaba.fastjson.JSON
import com.blankj.utilcode.util.LogUtils

object LeanCloudDataParser {
    fun parser(intent: Intent): PushData? {
        try {
            val extras = intent.extras ?: return null
            val jsonString = extras.getString("com.avos.avoscloud.Data") ?: return null
            LogUtils.d(jsonString)
            val bean = JSON.parseObject(jsonString, LeanCloudBean::class.java)
            return if (bean == null || TextUtils.isEmpty(bean.uri)) null else PushData(bean)
        } catch (e: Exception) {
            return null
        }

    }

    /**
     * Same as parser, but the JSON comes from the content query parameter of the intent's data
     * URI.
     */
    fun parserFromHuawei(intent: Intent): PushData? {
        try {
            val uri = intent.data ?: return null
            val jsonString = uri.getQueryParameter("content") ?: return null
            LogUtils.d(jsonString)
            val bean = JSON.parseObject(jsonString, LeanCloudBean::class.java)
            return if (bean == null || TextUtils.isEmpty(bean.uri)) null else PushData(bean)
        } catch (e: Exception) {
            return null
        }

    }

}
