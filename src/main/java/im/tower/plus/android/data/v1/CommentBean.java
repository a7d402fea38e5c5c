/*
 * Request body for posting a comment: the text sits in a nested comment object, with an optional
 * attach_guids string beside it at top level.
 */
package im.tower.plus.android.data.v1;

import com.blankj.utilcode.util.StringUtils;

/**
 * 评论 Bean
 */
public class CommentBean {

    public Bean comment;
    public String attach_guids;

    public CommentBean(String content) {
        comment = new Bean(content);
    }

    public CommentBean(String content, String attachGuids) {
        // When the text is null or empty, a fixed HTML placeholder is used instead. The
        // one-argument constructor makes no such substitution and leaves attach_guids null.
        if (StringUtils.isEmpty(content)) {
            content = "<p>见附件：<p>";
        }
        comment = new Bean(content);
        attach_guids = attachGuids;
    }

    class Bean {
        String content;

        private Bean(String content) {
            this.content = content;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }
    }
}
