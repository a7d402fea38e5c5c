/*
 * Stores two member documents, under the keys "AssignedTodos" and "CreatedTodos", as JSON strings
 * in CacheUtils for one day. It uses a Moshi adapter for Document<Member> to serialize on put and
 * parse on get. The same adapter type is built on each call.
 */
package im.tower.plus.android.util;

import com.blankj.utilcode.util.CacheUtils;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Types;

import im.tower.plus.android.data.Member;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;

import moe.banana.jsonapi2.Document;

public class CacheManager {

    /**
     * The method name is spelled "putAssgnedTodos", and callers must use that spelling.
     */
    public static void putAssgnedTodos(Document<Member> todos) {
        putTodos("AssignedTodos", todos);
    }

    public static Document<Member> getAssignedTodos() throws IOException {
        return getTodos("AssignedTodos");
    }

    public static void putCreatedTodos(Document<Member> todos) {
        putTodos("CreatedTodos", todos);
    }

    public static Document<Member> getCreatedTodos() throws IOException {
        return getTodos("CreatedTodos");
    }

    private static void putTodos(String key, Document<Member> todos) {
        // The runtime generic type Document<Member> is needed because type erasure would otherwise
        // hide the Member parameter from Moshi.
        ParameterizedType type = Types.newParameterizedType(Document.class, Member.class);
        JsonAdapter<Document<Member>> jsonAdapter = MoshiUtils.getInstance().adapter(type);
        // 缓存一天（86400秒）
        CacheUtils.getInstance().put(key, jsonAdapter.toJson(todos), 86400);
    }

    private static Document<Member> getTodos(String key) throws IOException {
        // A missing or expired key yields an empty string, which the adapter cannot parse, so
        // callers get an IOException instead of null.
        String str = CacheUtils.getInstance().getString(key, "");
        ParameterizedType type = Types.newParameterizedType(Document.class, Member.class);
        JsonAdapter<Document<Member>> jsonAdapter = MoshiUtils.getInstance().adapter(type);
        return jsonAdapter.fromJson(str);
    }

    public static void clearTodos() {
        CacheUtils.getInstance().remove("CreatedTodos");
        CacheUtils.getInstance().remove("AssignedTodos");
    }

    public static void clear() {
        CacheUtils.getInstance().clear();
    }
}
