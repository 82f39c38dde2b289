/*
 * Makes three requests for one news id and routes each to a NewsCommentListener callback. Details
 * and like share the reply() callback, which reads code from a raw JSONObject and passes the
 * object on only on 200. Related parses straight into AboutNewsListData and checks its own code
 * field. Every path ends in exactly one listener call.
 */
package com.meltabex.station01.mvp.news

import android.content.Context
import app.social.news.NewsCommentListener
import app.upload.ResultCallback
import com.alibaba.fastjson.JSONObject
import com.meltabex.station01.entity.AboutNewsListData
import com.meltabex.station01.entity.LikeBean
import com.meltabex.station01.entity.NewsBean
import com.meltabex.station01.net.OkClientHelper
import com.meltabex.station01.upload.ResponseUtil
import okhttp3.FormBody

/**
 * The news screen's calls: the item (`news/detail/<id>` → onNews), the related items
 * (`news/related/<id>` → onNewsList) and the like (`news/like`, form id → onLike); a reply that is
 * not 200, or a failure, goes to onError.
 */
class NewsDetailsPresenter(private val context: Context, private val listener: NewsCommentListener) {

    fun loadDetails(id: String?) = OkClientHelper.get(context, "news/detail/$id", JSONObject::class.java,
        reply { listener.onNews(it.getObject("data", NewsBean::class.java)) })

    fun loadRelated(id: String?) = OkClientHelper.get(context, "news/related/$id", AboutNewsListData::class.java, object : ResultCallback {
        override fun onSuccess(result: Any?) {
            val reply = result as AboutNewsListData
            if (reply.code == 200) listener.onNewsList(reply.data) else listener.onError(reply.msg)
        }

        override fun onFailure(error: Any?) = listener.onError(ResponseUtil.getMessage(error))
    })

    /**
     * A null id is sent as an empty form value rather than left out.
     */
    fun like(id: String?) = OkClientHelper.post(context, "news/like", FormBody.Builder().add("id", id ?: "").build(), JSONObject::class.java,
        reply { listener.onLike(it.getObject("data", LikeBean::class.java)) })

    /**
     * Builds a new callback for each request; only the success handler differs between details and
     * like.
     */
    private fun reply(onOk: (JSONObject) -> Unit) = object : ResultCallback {
        override fun onSuccess(result: Any?) {
            val reply = result as JSONObject
            // Code is read with getIntValue, so a missing code reads as 0 and goes to onError.
            if (reply.getIntValue("code") == 200) onOk(reply) else listener.onError(reply.getString("msg"))
        }

        override fun onFailure(error: Any?) = listener.onError(ResponseUtil.getMessage(error))
    }
}
