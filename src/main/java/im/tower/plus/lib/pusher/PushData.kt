/*
 * Carries one push message's text, links and commentable identifiers between Android components as
 * a Parcelable. It is built either from a LeanCloudBean or by reading a Parcel. writeToParcel must
 * write fields in exactly the order the Parcel constructor reads them. equals compares six string
 * fields, while hashCode lets subjectUri alone decide when it is present.
 */
package im.tower.plus.lib.pusher

import android.os.Parcel
import android.os.Parcelable

class PushData : Parcelable {
  companion object {

    const val TAG = "im.tower.plus.pusher.Data"
    const val ReplyTAG = "im.tower.plus.pusher.Data.Reply"

    const val KEY_TEXT_REPLY = "key_text_reply"

    @JvmField val CREATOR: Parcelable.Creator<PushData> = object : Parcelable.Creator<PushData> {
      override fun createFromParcel(source: Parcel): PushData {
        return PushData(source)
      }

      override fun newArray(size: Int): Array<PushData?> = arrayOfNulls(size)
    }
  }

  /**
   * Safe calls mean a null bean, notification or commentable leaves the matching fields null;
   * replayHistory stays empty here.
   */
  constructor(leanCloudBean: LeanCloudBean?) {
    this.alert = leanCloudBean?.alert
    this.title = leanCloudBean?.title
    this.uri = leanCloudBean?.uri
    this.subjectUri = leanCloudBean?.notification?.subject_uuid
    this.commentableType = leanCloudBean?.commentable?.type
    this.commentableGuid = leanCloudBean?.commentable?.guid
  }

  /**
   * The last read assumes a non-null array, which writeToParcel always writes because
   * replayHistory is non-nullable.
   */
  constructor(`in`: Parcel) {
    this.alert = `in`.readString()
    this.title = `in`.readString()
    this.uri = `in`.readString()
    this.subjectUri = `in`.readString()
    this.commentableType = `in`.readString()
    this.commentableGuid = `in`.readString()
    this.replayHistory = `in`.createStringArray()!!
  }

  var alert: String? = null
  var title: String? = null
  var uri: String? = null
  var subjectUri: String? = null
  var commentableType: String? = null
  var commentableGuid: String? = null
  /**
   * Left out of equals and hashCode, so objects differing only here compare equal.
   */
  var replayHistory: Array<String> = emptyArray()

  override fun hashCode(): Int {
    var result = 17

    // A non-null subjectUri returns its hash alone, so data for one subject hashes alike whatever
    // else differs; otherwise fields fold in with 31, e.g. only uri set gives 527 +
    // uri.hashCode().
    when {
      subjectUri != null -> {
        result = subjectUri!!.hashCode()
        return result
      }
      uri != null -> result = 31 * result + uri!!.hashCode()
    }

    if (alert != null) {
      result = 31 * result + alert!!.hashCode()
    }

    if (title != null) {
      result = 31 * result + title!!.hashCode()
    }
    if (commentableType != null) {
      result = 31 * result + commentableType!!.hashCode()
    }
    if (commentableGuid != null) {
      result = 31 * result + commentableGuid!!.hashCode()
    }

    return result
  }


  /**
   * Hashes only the commentable pair: both null gives 17, and commentableType "a" alone gives
   * 31*17+97 = 624.
   */
  fun commentHashCode(): Int {
    var result = 17

    if (commentableType != null) {
      result = 31 * result + commentableType!!.hashCode()
    }
    if (commentableGuid != null) {
      result = 31 * result + commentableGuid!!.hashCode()
    }

    return result
  }

  override fun writeToParcel(dest: Parcel, flags: Int) {
    dest.writeString(alert)
    dest.writeString(title)
    dest.writeString(uri)
    dest.writeString(subjectUri)
    dest.writeString(commentableType)
    dest.writeString(commentableGuid)
    dest.writeStringArray(replayHistory)
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (javaClass != other?.javaClass) return false

    other as PushData

    if (alert != other.alert) return false
    if (title != other.title) return false
    if (uri != other.uri) return false
    if (subjectUri != other.subjectUri) return false
    if (commentableType != other.commentableType) return false
    if (commentableGuid != other.commentableGuid) return false

    return true
  }

  override fun describeContents(): Int = 0
}
