/*
 * Declares an empty class, so it holds no state and uses identity equality.
 */
package im.tower.plus.android.data.bean

class CommentText
