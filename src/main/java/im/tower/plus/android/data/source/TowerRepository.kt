/*
 * Declares the HTTP API of the Tower service as a Retrofit interface; Retrofit builds the
 * implementation at runtime, so no method here has a body. The token methods post form fields to
 * `/oauth/token` or to a caller-given URL and return an `OauthToken`. The other methods take the
 * access credential as a caller-built `Authorization` header string, and most of them parse a
 * JSON:API `Document` of the model types. A method that returns an RxJava `Observable` sends its
 * request when subscribed. A method that returns a Retrofit `Call` sends it only when `execute` or
 * `enqueue` is called.
 */
package im.tower.plus.android.data.source

import im.tower.plus.android.data.Comment
import im.tower.plus.android.data.Invitation
import im.tower.plus.android.data.Member
import im.tower.plus.android.data.Notification
import im.tower.plus.android.data.OauthToken
import im.tower.plus.android.data.Project
import im.tower.plus.android.data.Team
import im.tower.plus.android.data.Todo
import im.tower.plus.android.data.UnreadNotifications
import im.tower.plus.android.data.UploadSignature
import im.tower.plus.android.data.User
import im.tower.plus.android.data.UserDevice
import im.tower.plus.android.data.v1.CommentBean
import im.tower.plus.android.data.v1.ProfileDisplayBean
import im.tower.plus.android.data.v1.ProjectBean
import im.tower.plus.android.data.v1.TodoAssignmentBean
import im.tower.plus.android.data.v1.TodoBean
import im.tower.plus.android.data.v1.TodoDescBean
import im.tower.plus.android.data.v1.TodoDueBean
import im.tower.plus.android.data.v1.UploadRes

import io.reactivex.Observable

import moe.banana.jsonapi2.Document

import okhttp3.MultipartBody

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.Multipart
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Url

interface TowerRepository {

    /**
     * token
     */
    @FormUrlEncoded
    @POST
    fun getOauthToken(@Url url: String,
                      @Field("username") email: String,
                      @Field("password") password: String,
                      @Field("captcha") captcha: String,
                      @Field("grant_type") grantType: String,
                      @Field("client_id") clientId: String,
                      @Field("client_secret") clientSecret: String
    ): Observable<OauthToken>


    /**
     * token
     */
    @FormUrlEncoded
    @POST("/oauth/token")
    fun getOauthTokenByCreate(
            @Field("nickname") nickname: String,
            @Field("team_name") teamName: String,
            @Field("assertion") token: String,
            @Field("grant_type") grantType: String,
            @Field("provider") provider: String,
            @Field("target") target: String,
            @Field("client_id") clientId: String,
            @Field("client_secret") clientSecret: String
    ): Observable<OauthToken>

    /**
     * login_type目前有两种: provider & target
     * . 已经登录的人想要把自己的微信账号绑定到已有的托尔账号，则 provider 取值为 wechat, target 取值为 bind。
     * . 未登录用户使用帐号密码取得托尔 token，则 provider 取值为 password, target 取值为 bind
     */
    @FormUrlEncoded
    @POST("/oauth/token")
    fun getOauthTokenByBind(
            @Field("username") email: String,
            @Field("password") password: String,
            @Field("assertion") token: String,
            @Field("grant_type") grantType: String,
            @Field("provider") provider: String,
            @Field("target") target: String,
            @Field("client_id") clientId: String,
            @Field("client_secret") clientSecret: String
    ): Observable<OauthToken>


    /**
     * 切换团队
     * POST /oauth/token
     */
    @FormUrlEncoded
    @POST("/oauth/token")
    fun getOauthTokenBySwitch(
            @Field("username") email: String,
            @Field("password") password: String,
            @Field("assertion") token: String,
            @Field("grant_type") grantType: String,
            @Field("provider") provider: String,
            @Field("target") target: String,
            @Field("client_id") clientId: String,
            @Field("client_secret") clientSecret: String
    ): Observable<OauthToken>


    /**
     * 微信code换成托尔token
     *
     * 点击微信授权之后，会跳回app，收到微信的  code:
     * 使用这个 code 去托尔换里面的  access token
     */
    @FormUrlEncoded
    @POST("/oauth/token")
    fun getOauthTokenByWechat(
            @Field("assertion") code: String,
            @Field("grant_type") grantType: String,
            @Field("provider") provider: String,
            @Field("client_id") clientId: String,
            @Field("client_secret") clientSecret: String
    ): Observable<OauthToken>

    /** 刷新托尔token  */
    @FormUrlEncoded
    @POST
    fun refreshToken(@Url url: String, @Field("refresh_token") refreshToken: String,
                     @Field("grant_type") grantType: String
    ): Observable<OauthToken>

    /** 刷新托尔token  */
    @FormUrlEncoded
    @POST
    fun refreshToken2(@Url url: String, @Field("refresh_token") refreshToken: String,
                      @Field("grant_type") grantType: String
    ): Call<OauthToken>


    /**
     * 获取个人所有团队
     */
    @GET("/api/v1/teams")
    fun getTeam(@Header("Authorization") token: String): Observable<Document<Team>>

    /**
     * 根据 token 返回当前用户
     */
    @GET("/api/v1/user")
    fun getUser(@Header("Authorization") token: String): Observable<Document<User>>


    /**
     * 获取所有项目
     */
    @GET("/api/v1/teams/{teamsId}/projects")
    fun getProjects(@Header("Authorization") token: String,
                    @Path("teamsId") teamsId: String
    ): Observable<Document<Project>>

    /**
     * 获取项目中的所有成员
     */
    @GET("/api/v1/projects/{projectId}/members")
    fun getProjectMembers(@Header("Authorization") token: String,
                          @Path("projectId") projectId: String
    ): Observable<Document<Member>>

    /**
     * 获取项目中我负责的待办事项
     */
    @GET("/api/v1/members/{memberId}/assigned_uncompleted_todos")
    fun getAssignedUncompletedTodos(@Header("Authorization") token: String,
                                    @Path("memberId") memberId: String
    ): Observable<Document<Todo>>

    /**
     * 获取项目中我负责的已完成的待办事项
     */
    @GET("/api/v1/members/{memberId}/assigned_completed_todos")
    fun getAssignedCompletedTodos(@Header("Authorization") token: String,
                                  @Path("memberId") memberId: String
    ): Observable<Document<Todo>>

    /**
     * 获取项目中我创建的项目中的待办事项
     */
    @GET("/api/v1/members/{memberId}/created_uncompleted_todos")
    fun getCreatedUncompletedTodos(@Header("Authorization") token: String,
                                   @Path("memberId") memberId: String
    ): Observable<Document<Todo>>

    /**
     * 获取项目中我创建的已完成的项目中的待办事项
     */
    @GET("/api/v1/members/{memberId}/created_completed_todos")
    fun getCreatedCompletedTodos(@Header("Authorization") token: String,
                                 @Path("memberId") memberId: String
    ): Observable<Document<Todo>>

    /**
     * 获取待办事项
     */
    @GET
    fun getTodosByUrl(@Header("Authorization") token: String, @Url url: String): Observable<Document<Todo>>

    /**
     * 获取待办事项详情
     */
    @GET("/api/v1/todos/{todosId}")
    fun getTodosDetail(@Header("Authorization") token: String,
                       @Path("todosId") todosId: String
    ): Observable<Document<Todo>>

    /**
     * 完成待办事项
     */
    @POST("/api/v1/todos/{todosId}/completion")
    fun closeTodo(@Header("Authorization") token: String,
                  @Path("todosId") todosId: String): Observable<Document<Todo>>

    /**
     * 重置待办事项
     */
    @DELETE("/api/v1/todos/{todosId}/completion")
    fun reopenTodo(@Header("Authorization") token: String,
                   @Path("todosId") todosId: String): Observable<Document<Todo>>

    /**
     * 取消待办指派
     */
    @DELETE("/api/v1/todos/{todosId}/assignment")
    fun deleteTodoAssignment(@Header("Authorization") token: String,
                             @Path("todosId") todosId: String): Observable<Document<Todo>>

    /**
     * 待办指派给我
     */
    @Headers("Content-Type: application/json; charset=utf-8")
    @PATCH("/api/v1/todos/{todosId}/assignment")
    fun patchTodoAssignment(@Header("Authorization") token: String,
                            @Path("todosId") todosId: String,
                            @Body todoAssignmentBean: TodoAssignmentBean
    ): Observable<Document<Todo>>

    /**
     * 设定开始时间以及截止时间
     */
    @Headers("Content-Type: application/json; charset=utf-8")
    @PATCH("/api/v1/todos/{todosId}/due")
    fun patchTodoDue(@Header("Authorization") token: String,
                     @Path("todosId") todosId: String,
                     @Body todoDueBean: TodoDueBean
    ): Observable<Document<Todo>>

    /**
     * 编辑描述
     */
    @Headers("Content-Type: application/json; charset=utf-8")
    @PATCH("/api/v1/todos/{todosId}/desc")
    fun patchTodoDesc(@Header("Authorization") token: String,
                      @Path("todosId") todosId: String,
                      @Body todoDescBean: TodoDescBean
    ): Observable<Document<Todo>>

    /**
     * 往待办事项/讨论事项中发布评论
     */
    @Headers("Content-Type: application/json; charset=utf-8")
    @POST("/api/v1/todos/{todosId}/comments")
    fun postTodoComment(@Header("Authorization") token: String,
                        @Path("todosId") todosId: String,
                        @Body commentBean: CommentBean
    ): Observable<Document<Comment>>

    /**
     * 页面的展示、隐藏以及排序各种事项
     */
    @Headers("Content-Type: application/json; charset=utf-8")
    @PATCH("/api/v1/members/todos/{guid}/sort")
    fun memberTodosSort(@Header("Authorization") token: String,
                        @Path("guid") guid: String,
                        @Body sort: ProfileDisplayBean
    ): Observable<Void>

    /**
     * 往任意的项目评论
     */
    @Headers("Content-Type: application/json; charset=utf-8")
    @POST
    fun postComment(@Header("Authorization") token: String,
                    @Url url: String,
                    @Body commentBean: CommentBean
    ): Observable<Document<Comment>>


    /**
     * 更新待办
     */
    @PATCH("/api/v1/todos/{todosId}")
    fun patchTodo(@Header("Authorization") token: String,
                  @Path("todosId") todosId: String,
                  @Body todoBean: TodoBean
    ): Observable<Document<Todo>>


    /**
     * 获取 GA 数据
     */
    @GET("/api/v1/teams/{teamsId}/ga_data")
    fun getGA(@Header("Authorization") token: String,
              @Path("teamsId") teamsId: String
    ): Observable<Document<Member>>


    /**
     * 个人展板
     */
    @GET("/api/v1/teams/{teamsId}/member")
    fun getMember(@Header("Authorization") token: String,
                  @Path("teamsId") teamsId: String
    ): Observable<Document<Member>>

    /**
     * 个人展板
     */
    @GET("/api/v1/teams/{teamsId}/member")
    fun getMember2(@Header("Authorization") token: String,
                   @Path("teamsId") teamsId: String
    ): Call<Document<Member>>

    /**
     * Sends a GET to the `members/{memberId}/assigned_todos` path. `memberId` is substituted into
     * the path with Retrofit's default path encoding, so a slash in the id becomes `%2F` and does
     * not add a path segment. The `token` string is sent verbatim as the `Authorization` header,
     * so the caller must include any scheme prefix the server expects. The response is parsed as a
     * `Document` of `Member`, and the call is made only when the returned `Observable` is
     * subscribed to.
     */
    @GET("/api/v1/members/{memberId}/assigned_todos")
    fun getAssignedTodos(@Header("Authorization") token: String,
                         @Path("memberId") memberId: String
    ): Observable<Document<Member>>


    /**
     * 创建项目
     */
    @Headers("Content-Type: application/json; charset=utf-8")
    @POST("/api/v1/teams/{teamsId}/projects")
    fun postProjects(@Header("Authorization") token: String,
                     @Path("teamsId") teamsId: String,
                     @Body project: ProjectBean
    ): Observable<Document<Project>>

    /**
     * 项目中记录的创建列表
     */
    @GET("/api/v1/members/{memberId}/created_todos")
    fun getCreatedTodos(@Header("Authorization") token: String,
                        @Path("memberId") memberId: String
    ): Observable<Document<Member>>


    /**
     * 成员详情
     */
    @GET("/api/v1/members/{guid}")
    fun getMemberById(@Header("Authorization") token: String,
                      @Path("guid") id: String
    ): Observable<Document<Member>>

    /**
     * 获取团队详情
     */
    @GET("/api/v1/teams/{teamsId}")
    fun getTeamDetail(@Header("Authorization") token: String,
                      @Path("teamsId") teamsId: String
    ): Observable<Document<Team>>

    /**
     * 获取团队成员列表
     */
    @GET("/api/v1/teams/{teamsId}/members")
    fun getTeamMembers(@Header("Authorization") token: String,
                       @Path("teamsId") teamsId: String
    ): Observable<Document<Member>>

    /**
     * 获取团队成员列表
     */
    @GET
    fun getTeamMembersByUrl(@Header("Authorization") token: String,
                            @Url url: String): Call<Document<Member>>

    /**
     * 获取团队成员列表
     */
    @GET
    fun getTeamMembersByUrl2(@Header("Authorization") token: String,
                             @Url url: String): Observable<Document<Member>>

    /**
     * 获取团队邀请列表
     */
    @GET("/api/v1/teams/{teamsId}/invitations")
    fun getTeamInvitations(@Header("Authorization") token: String,
                           @Path("teamsId") teamsId: String
    ): Observable<Document<Invitation>>


    /**
     * 获取上传附件的签名
     */
    @FormUrlEncoded
    @POST("/api/v1/teams/{teamsId}/attachments")
    fun uploadSignature(@Header("Authorization") token: String,
                        @Path("teamsId") teamsId: String,
                        @Field("name") name: String
    ): Observable<UploadSignature>

    /**
     * 上传附件
     */
    @Multipart
    @POST
    fun upload(@Url url: String,
               @Part("key") key: String,
               @Part("OSSAccessKeyId") OSSAccessKeyId: String,
               @Part("policy") policy: String,
               @Part("Signature") signature: String,
               @Part("callback") callback: String,
               @Part file: MultipartBody.Part): Observable<UploadRes>

    /**
     * 获取Cookie
     */
    @GET
    fun getCookie(@Url url: String,
                  @Header("Authorization") token: String): Observable<Void>

    /**
     * 获取Cookie
     */
    @GET
    fun getCookie2(@Url url: String,
                   @Header("Authorization") token: String): Call<Void>

    /**
     * 记录设备信息
     */
    @Headers("Content-Type: application/json")
    @PUT("/api/v1/users/devices/avos/{devicesId}")
    fun putDevicesId(@Header("Authorization") token: String,
                     @Path("devicesId") devicesId: String,
                     @Body usersDevice: UserDevice
    ): Observable<Void>

    /**
     * 清除设备信息
     */
    @HTTP(method = "DELETE", path = "/api/v1/users/devices/avos/{devicesId}", hasBody = true)
    @Headers("Content-Type: application/json")
    fun deleteDevicesId(@Header("Authorization") token: String,
                        @Path("devicesId") devicesId: String,
                        @Body usersDevice: UserDevice
    ): Observable<Void>

    /**
     * 获取未读通知数
     */
    @GET("/api/v1/unread_notification_counts")
    fun getUnreadNotificationCounts(@Header("Authorization") token: String): Observable<UnreadNotifications>

    /**
     * 获取通知
     */
    @GET("/api/v1/teams/{teamsId}/notifications")
    fun getNotifications(@Header("Authorization") token: String,
                         @Path("teamsId") teamsId: String
    ): Observable<Document<Notification>>

    /**
     * 获取通知 By URL
     */
    @GET
    fun getNotificationsByUrl(@Header("Authorization") token: String,
                              @Url url: String): Observable<Document<Notification>>

    /**
     * 将所有的通知状态置为已读
     */
    @POST("/api/v1/teams/{teamsId}/notifications/read_all")
    fun makeAllNotificationsRead(@Header("Authorization") token: String,
                                 @Path("teamsId") teamsId: String
    ): Observable<Void>

    /**
     * 置单个通知的状态为已读
     */
    @POST("/api/v1/notifications/{guid}/read")
    fun readNotification(@Header("Authorization") token: String,
                         @Path("guid") guid: String
    ): Observable<Void>

    /**
     * 置单个通知的状态为未读
     */
    @DELETE("/api/v1/notifications/{guid}/read")
    fun unreadNotification(@Header("Authorization") token: String,
                           @Path("guid") guid: String
    ): Observable<Void>


}
