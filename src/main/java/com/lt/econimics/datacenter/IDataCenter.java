/*
 * Declares the client-side contract for a microblog server's HTTP API, with one method per remote
 * endpoint. The endpoint address and the wire name of each argument are given by annotations
 * rather than by code, so the interface holds no logic of its own. Every call takes a listener and
 * an HttpMethod ahead of its protocol arguments, returns an Integer and may throw Exception. The
 * outcome of a request is delivered through the listener's success or failure callback.
 */
package com.lt.econimics.datacenter;

import android.graphics.Bitmap;

import com.lt.econimics.datacenter.HttpManager.HttpMethod;
import com.lt.econimics.datacenter.annotation.ProtcolParam;
import com.lt.econimics.datacenter.annotation.Url;

public interface IDataCenter {
	
	/**
	 * Carries the result of a single request back to the caller. A successful request passes the
	 * raw response as an undecoded String, so each caller must parse it for its own endpoint. A
	 * failed request passes an int error number together with a message string.
	 */
	public static interface IDataCenterEvent{
		
	
		/*b 返回数据成功回调*/
		void onDataRequestSucc(String data);				
		
		
		/*b 返回数据失败回调*/
		void onDataRequestFail(int errorno,String message);
		/*e 返回数据失败回调*/
		
	}
	
	
	/*b 注册*/
	@Url(url="https://www.econ-weibo.example/api/android/register_weibo.php")	
	Integer register(IDataCenterEvent listener,HttpMethod method,		
			@ProtcolParam("email") String email,@ProtcolParam("nikename") String nickname
			,@ProtcolParam("pw") String pw,@ProtcolParam("api_key") String apikey) throws Exception;	
	
	/*e 注册*/
	
	/*b 登录*/
	@Url(url="https://www.econ-weibo.example/api/android/access_token.php")	
	Integer login(IDataCenterEvent listener,HttpMethod method,		
			@ProtcolParam("user") String user,@ProtcolParam("pw") String pw
			,@ProtcolParam("api_key") String apikey) throws Exception;	
	/*e 登录*/
	
	
	
	/*b 检查邮箱可重复性*/
	@Url(url="http://www.econ-weibo.example/api/android/check_weibo.php")	
	Integer checkEmail(IDataCenterEvent listener,HttpMethod method,		
			@ProtcolParam("email") String email									
			,@ProtcolParam("api_key") String apikey) throws Exception;
	/*e 检查邮箱可重复性*/
	
	
	/*b 检查用户名可重复性 */
	@Url(url="http://www.econ-weibo.example/api/android/check_weibo.php")	
	Integer checkName(IDataCenterEvent listener,HttpMethod method,		
			@ProtcolParam("nikename") String nikename									
			,@ProtcolParam("api_key") String apikey) throws Exception;
	/*e 检查用户名可重复性 */
	
	
	/*b 检查更新 */
	@Url(url="http://www.econ-weibo.example/api/android/version_update.php")	
	Integer checkVersion(IDataCenterEvent listener,HttpMethod method,		
			@ProtcolParam("version") int version									
			,@ProtcolParam("api_key") String apikey) throws Exception;
	/*e 检查更新 */
	
	
	/*b 用户展示 */
	@Url(url="http://www.econ-weibo.example/api/android/user_show.php")	
	Integer getLoginUserInfo(IDataCenterEvent listener,HttpMethod method,		
			@ProtcolParam("access_token") String accessToken
	) throws Exception;
	/*e 用户展示 */
	
	
	
	/*b 用户信息 */
	@Url(url="http://www.econ-weibo.example/api/android/user_show.php")	
	Integer getUserInfo(IDataCenterEvent listener,HttpMethod method,		
			@ProtcolParam("access_token") String accesstoken,
			@ProtcolParam("user_id") int userid
			) throws Exception;
	/*e 用户信息 */
	
	
	
	/*b 关注用户 */
	@Url(url="http://www.econ-weibo.example/api/android/follow_user.php")	
	Integer followUser(IDataCenterEvent listener,HttpMethod method,		
			@ProtcolParam("access_token") String accesstoken,
			@ProtcolParam("user_id") int userid
			) throws Exception;
	/*e 关注用户 */
	
	
	
	
	/*b 取消关注用户 */
	@Url(url="http://www.econ-weibo.example/api/android/unfollow_user.php")	
	Integer unFollowUser(IDataCenterEvent listener,HttpMethod method,		
			@ProtcolParam("access_token") String accesstoken,
			@ProtcolParam("user_id") int userid
			) throws Exception;
	/*e 取消关注用户 */
	
	
	
	/*b 关注列表 */
	@Url(url="http://www.econ-weibo.example/api/android/following_list.php")	
	Integer getUserFollowing(IDataCenterEvent listener,HttpMethod method,		
			@ProtcolParam("access_token") String accesstoken,
			@ProtcolParam("user_id") int userid,
			@ProtcolParam("limit") int limit,
			@ProtcolParam("page") int page
			) throws Exception;
	/*e 关注列表 */
	
	
	
	/*b 粉丝列表 */
	@Url(url="http://www.econ-weibo.example/api/android/follower_list.php")	
	Integer getUserFollower(IDataCenterEvent listener,HttpMethod method,		
			@ProtcolParam("access_token") String accesstoken,
			@ProtcolParam("user_id") int userid,
			@ProtcolParam("limit") int limit,
			@ProtcolParam("page") int page
			) throws Exception;
	/*e 粉丝列表 */
	
	
	
	/*b 用户微博列表 */
	@Url(url="http://www.econ-weibo.example/api/android/user_weibo_list.php")	
	Integer getUserWeibo(IDataCenterEvent listener,HttpMethod method,		
			@ProtcolParam("access_token") String accesstoken,
			@ProtcolParam("user_id") int userid,
			@ProtcolParam("limit") int limit,
			@ProtcolParam("page") int page
			) throws Exception;
	/*e 用户微博列表 */
	
	
	
	/*b  发微博 */
	@Url(url="http://www.econ-weibo.example/api/android/update_weibo.php")	
	Integer sendWeibo(IDataCenterEvent listener,HttpMethod method,		
			@ProtcolParam("access_token") String accesstoken,
			@ProtcolParam("content") String content,
			@ProtcolParam("pic") Bitmap bmp
			) throws Exception;
	/*e  发微博 */
	
	
	/*b 微博评论 */
	@Url(url="http://www.econ-weibo.example/api/android/comments_create.php")	
	Integer sendWeiboReply(IDataCenterEvent listener,HttpMethod method,		
			@ProtcolParam("access_token") String accesstoken,
			@ProtcolParam("weibo_id") int weiboid,
			@ProtcolParam("content") String content,
			@ProtcolParam("comment_id") int commentid,
			@ProtcolParam("have_transfer") int havetransfer)
			 throws Exception;
	/*e 微博评论*/
	
	
	
	/*b 转发 */
	@Url(url="http://www.econ-weibo.example/api/android/transpond_weibo.php")	
	Integer transmit(IDataCenterEvent listener,HttpMethod method,		
			@ProtcolParam("access_token") String accesstoken,
			@ProtcolParam("transpond_id") int transpondid,
			@ProtcolParam("content") String content,
			@ProtcolParam("have_comment") int haveComment
			) throws Exception;
	/*e 转发 */
	

	
	/*b 微博收藏 */
	@Url(url="http://www.econ-weibo.example/api/android/favorite_create.php")	
	Integer saveWeibo(IDataCenterEvent listener,HttpMethod method,		
			@ProtcolParam("access_token") String accesstoken,
			@ProtcolParam("weibo_id") int weiboid
			) throws Exception;
	/*e 微博收藏 */
	
	
	/*b 取消收藏 */
	@Url(url="http://www.econ-weibo.example/api/android/favorite_del.php")	
	Integer calcelSaveWeibo(IDataCenterEvent listener,HttpMethod method,		
			@ProtcolParam("access_token") String accesstoken,
			@ProtcolParam("weibo_id") int weiboid
			) throws Exception;
	/*e 取消收藏 */
	
	
	/*b 删除微博 */
	@Url(url="http://www.econ-weibo.example/api/android/weibo_del.php")	
	Integer delWeiboById(IDataCenterEvent listener,HttpMethod method,		
			@ProtcolParam("access_token") String accesstoken,
			@ProtcolParam("weibo_id") int weiboid
			) throws Exception;
	/*e 删除微博 */
	
	
	
	/*b 单条微博数据 */
	@Url(url="http://www.econ-weibo.example/api/android/weibo_one.php")	
	Integer getWeiboDetail(IDataCenterEvent listener,HttpMethod method,		
			@ProtcolParam("access_token") String accesstoken,
			@ProtcolParam("weibo_id") int weiboid
			) throws Exception;
	/*e 单条微博数据 */
	
	
	
	/*b 单条微博评论列表 */
	@Url(url="http://www.econ-weibo.example/api/android/comments_one.php")	
	Integer getCommentsByWeiboId(IDataCenterEvent listener,HttpMethod method,		
			@ProtcolParam("access_token") String accesstoken,
			@ProtcolParam("weibo_id") int weiboid,
			@ProtcolParam("page") int page,
			@ProtcolParam("limit") int limit
			) throws Exception;
	/*e 单条微博评论列表 */
	
	
	/*b 单条微博转发列表 */
	@Url(url="http://www.econ-weibo.example/api/android/transpond_list.php")	
	Integer getTransferByWeiboId(IDataCenterEvent listener,HttpMethod method,		
			@ProtcolParam("access_token") String accesstoken,
			@ProtcolParam("weibo_id") int weiboid,
			@ProtcolParam("page") int page,
			@ProtcolParam("limit") int limit
			) throws Exception;
	/*e 单条微博转发列表 */
	
	
	/*b 用户认证 */
	@Url(url="http://www.econ-weibo.example/api/android/user_certification.php")	
	Integer getUserCert(IDataCenterEvent listener,HttpMethod method,		
			@ProtcolParam("access_token") String accesstoken,
			@ProtcolParam("user_id") int userid
			) throws Exception;
	/*e 用户认证 */
	
	
	
	/*b 修改用户信息 */
	@Url(url="http://www.econ-weibo.example/api/android/update_user_info.php")	
	Integer updateUserInfo(IDataCenterEvent listener,HttpMethod method,		
			@ProtcolParam("access_token") String accesstoken,
			@ProtcolParam("uname") String uname,
			@ProtcolParam("sex") int sex,
			@ProtcolParam("province") int province,
			@ProtcolParam("city") int city,
			@ProtcolParam("pic") Bitmap pic,
			@ProtcolParam("summary") String summary
			) throws Exception;
	/*e 修改用户信息*/
	
	
	
	/*b 消息列表 */
	@Url(url="http://www.econ-weibo.example/api/android/message_list.php")	
	Integer getMsgList(IDataCenterEvent listener,HttpMethod method,		
			@ProtcolParam("access_token") String accesstoken
			) throws Exception;
	/*e 消息列表 */
	
	
	/*b 发消息 */
	@Url(url="http://www.econ-weibo.example/api/android/message_create.php")	
	Integer sendMsg(IDataCenterEvent listener,HttpMethod method,		
			@ProtcolParam("access_token") String accesstoken,
			@ProtcolParam("to_uid") int touid,
			@ProtcolParam("title") String title,
			@ProtcolParam("content") String content
			) throws Exception;
	/*e 发消息*/
	
	
	/*b 回复消息 */
	@Url(url="http://www.econ-weibo.example/api/android/message_reply.php")	
	Integer replyMsg(IDataCenterEvent listener,HttpMethod method,		
			@ProtcolParam("access_token") String accesstoken,
			@ProtcolParam("to_uid") int touid,
			@ProtcolParam("message_id") int messageid,
			@ProtcolParam("title") String title,
			@ProtcolParam("content") String content
			) throws Exception;
	/*e 回复消息 */
	
	
	
	/*b 信息详情列表 */
	@Url(url="http://www.econ-weibo.example/api/android/message_talk.php")	
	Integer getMsgDetailList(IDataCenterEvent listener,HttpMethod method,		
			@ProtcolParam("access_token") String accesstoken,
			@ProtcolParam("message_id") int messageid
			) throws Exception;
	/*e 信息详情列表 */
	
	
	/*b 搜索用户*/
	@Url(url="http://www.econ-weibo.example/api/android/search_users.php")	
	Integer searchUser(IDataCenterEvent listener,HttpMethod method,		
			@ProtcolParam("access_token") String accesstoken,
			@ProtcolParam("q") String q,
			@ProtcolParam("limit") int limit,
			@ProtcolParam("page") int page
			) throws Exception;
	/*e 搜索用户*/
	
	
	/*b 搜索微博 */
	@Url(url="http://www.econ-weibo.example/api/android/search_weibo.php")	
	Integer searchWeibo(IDataCenterEvent listener,HttpMethod method,		
			@ProtcolParam("access_token") String accesstoken,
			@ProtcolParam("q") String q,
			@ProtcolParam("limit") int limit,
			@ProtcolParam("page") int page
			) throws Exception;
	/*e 搜索微博*/
	
	
	/*b 搜索股票 */
	@Url(url="http://www.econ-weibo.example/api/android/search_stock.php")	
	Integer searchStock(IDataCenterEvent listener,HttpMethod method,		
			@ProtcolParam("access_token") String accesstoken,
			@ProtcolParam("q") String q,
			@ProtcolParam("limit") int limit,
			@ProtcolParam("page") int page
			) throws Exception;
	/*e 搜索股票*/
	
	
	/*b 搜索话题 */
	@Url(url="http://www.econ-weibo.example/api/android/search_tag.php")	
	Integer searchTag(IDataCenterEvent listener,HttpMethod method,		
			@ProtcolParam("access_token") String accesstoken,
			@ProtcolParam("q") String q,
			@ProtcolParam("limit") int limit,
			@ProtcolParam("page") int page
			) throws Exception;
	/*e 搜索话题*/
	
	
	
	/*b 股票微博 */
	@Url(url="http://www.econ-weibo.example/api/android/weibo_stock.php")	
	Integer getStockWeibo(IDataCenterEvent listener,HttpMethod method,		
			@ProtcolParam("access_token") String accesstoken,
			@ProtcolParam("type") int type,
			@ProtcolParam("limit") int limit,
			@ProtcolParam("page") int page
			) throws Exception;
	/*e 股票微博 */
	
	
	
	/*b 推荐话题（热门话题） */
	@Url(url="http://www.econ-weibo.example/api/android/recommend_topic.php")	
	Integer getHotTopic(IDataCenterEvent listener,HttpMethod method,		
			@ProtcolParam("access_token") String accesstoken,
			@ProtcolParam("limit") int limit,
			@ProtcolParam("page") int page,
			@ProtcolParam("order") int order
			) throws Exception;
	/*e 推荐话题（热门话题） */
	
	
	
	/*b 推荐专家 */
	@Url(url="http://www.econ-weibo.example/api/android/recommend_user.php")	
	Integer getExperts(IDataCenterEvent listener,HttpMethod method,		
			@ProtcolParam("access_token") String accesstoken,
			@ProtcolParam("limit") int limit,
			@ProtcolParam("page") int page
			) throws Exception;
	/*e 推荐专家 */
	
	
	
	/*b 推荐机构 */
	@Url(url="http://www.econ-weibo.example/api/android/recommend_organization.php")	
	Integer getOrginizes(IDataCenterEvent listener,HttpMethod method,		
			@ProtcolParam("access_token") String accesstoken,
			@ProtcolParam("limit") int limit,
			@ProtcolParam("page") int page
			) throws Exception;
	/*e 推荐机构 */
	
	
	
	/*b 好友微博 */
	@Url(url="http://www.econ-weibo.example/api/android/friends_weibo.php")	
	Integer getFriendsWeibo(IDataCenterEvent listener,HttpMethod method,		
			@ProtcolParam("access_token") String accesstoken,
			@ProtcolParam("type") int type,
			@ProtcolParam("since_id") int sinceid,
			@ProtcolParam("max_id") int maxid,
			@ProtcolParam("limit") int limit,
			@ProtcolParam("page") int page			
			) throws Exception;
	/*e 好友微博 */
	
	
	
	/*b 抢沙发（评论广场微博列表）*/
	@Url(url="http://www.econ-weibo.example/api/android/comments_hot.php")	
	Integer getCommentWeibos(IDataCenterEvent listener,HttpMethod method,		
			@ProtcolParam("access_token") String accesstoken,
			@ProtcolParam("limit") int limit,
			@ProtcolParam("page") int page			
			) throws Exception;
	/*e 抢沙发（评论广场列表）*/
	
	
	
	
	/*b 转发广场  */
	@Url(url="http://www.econ-weibo.example/api/android/transpond_hot.php")	
	Integer getTransmitWeibos(IDataCenterEvent listener,HttpMethod method,		
			@ProtcolParam("access_token") String accesstoken,
			@ProtcolParam("limit") int limit,
			@ProtcolParam("page") int page			
			) throws Exception;
	/*e 转发广场  */
	
	
	/*b 微博广场列表数据 */
	@Url(url="http://www.econ-weibo.example/api/android/all_weibo_list.php")	
	Integer getSquareWeibos(IDataCenterEvent listener,HttpMethod method,		
			@ProtcolParam("access_token") String accesstoken,
			@ProtcolParam("limit") int limit,
			@ProtcolParam("page") int page			
			) throws Exception;
	/*e 微博广场列表数据 */
	
	
		
	/*b 提到我的微博 */
	@Url(url="http://www.econ-weibo.example/api/android/atme_list.php")	
	Integer getAtWeibo(IDataCenterEvent listener,HttpMethod method,		
			@ProtcolParam("access_token") String accesstoken,
			@ProtcolParam("limit") int limit,
			@ProtcolParam("page") int page			
			) throws Exception;
	/*e 提到我的微博 */
	
	
	
	/*b 收到的评论 */
	@Url(url="http://www.econ-weibo.example/api/android/comments_to_me.php")	
	Integer getComment(IDataCenterEvent listener,HttpMethod method,		
			@ProtcolParam("access_token") String accesstoken,
			@ProtcolParam("limit") int limit,
			@ProtcolParam("page") int page			
			) throws Exception;
	/*e 收到的评论 */
	
	
	
	/*b 发出的评论 */
	@Url(url="http://www.econ-weibo.example/api/android/comments_by_me.php")	
	Integer getCommentByMe(IDataCenterEvent listener,HttpMethod method,		
			@ProtcolParam("access_token") String accesstoken,
			@ProtcolParam("limit") int limit,
			@ProtcolParam("page") int page			
			) throws Exception;
	/*e 发出的评论 */
	
	
	
	/*b 收藏列表数据 */
	@Url(url="http://www.econ-weibo.example/api/android/favorite_list.php")	
	Integer getFavoriteWeibos(IDataCenterEvent listener,HttpMethod method,		
			@ProtcolParam("access_token") String accesstoken,
			@ProtcolParam("limit") int limit,
			@ProtcolParam("page") int page			
			) throws Exception;
	/*e 收藏列表数据 */
	
	
	
	/*b 随便看看列表数据 */
	@Url(url="http://www.econ-weibo.example/api/android/casual_look.php")	
	Integer getKankanWeibo(IDataCenterEvent listener,HttpMethod method,		
			@ProtcolParam("api_key") String apikey,
			@ProtcolParam("limit") int limit,
			@ProtcolParam("page") int page			
			) throws Exception;
	/*e 随便看看列表数据 */
	
	
	
	/*b 提交预测价格 */
	@Url(url="http://www.econ-weibo.example/api/android/yuce_create.php")	
	Integer createForcast(IDataCenterEvent listener,HttpMethod method,		
			@ProtcolParam("access_token") String accesstoken,
			@ProtcolParam("new_point") double newpoint,
			@ProtcolParam("message") String messgae			
			) throws Exception;
	/*e 提交预测价格 */
	
	
	
	/*b 最近预测 */
	@Url(url="http://www.econ-weibo.example/api/android/yuce_user.php")	
	Integer getForcast(IDataCenterEvent listener,HttpMethod method,		
			@ProtcolParam("access_token") String accesstoken			
			) throws Exception;
	/*e 最近预测 */
	
	
	
	/*b 参加PK */
	@Url(url="http://www.econ-weibo.example/api/android/pk_create.php")	
	Integer createPk(IDataCenterEvent listener,HttpMethod method,		
			@ProtcolParam("access_token") String accesstoken,
			@ProtcolParam("pk_comment") int pkcomment,
			@ProtcolParam("content") String content
			) throws Exception;
	/*e 参加PK */
	
	
	/*b 查看上一个PK */
	@Url(url="http://www.econ-weibo.example/api/android/pk_info.php")	
	Integer getLastPkInfo(IDataCenterEvent listener,HttpMethod method,		
			@ProtcolParam("access_token") String accesstoken			
			) throws Exception;
	/*e 查看上一个PK */
	
}
