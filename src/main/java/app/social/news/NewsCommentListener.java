/*
 * Callback contract for a news screen: the data layer calls these methods to deliver news items,
 * comment and reply lists, added or updated comments, likes, or an error message.
 */
package app.social.news;

import com.meltabex.station01.entity.CommentBean;
import com.meltabex.station01.entity.LikeBean;
import com.meltabex.station01.entity.NewsBean;

import java.util.List;

public interface NewsCommentListener {
    void onNewsList(List<NewsBean> data);
    void onNews(NewsBean data);

    void onCommentList(List<CommentBean> data);

    void onReplyList( String commentId, List<CommentBean> data);

    void onCommentAdded(CommentBean comment);

    void onCommentUpdate(CommentBean comment);

    void onLike(LikeBean like);

    void onLikeUpdate(LikeBean like);

    void onError(String message);

}
