/*
 * Loading the native library on first access backs every external function below, each returning a
 * string.
 */
package im.tower.plus.lib.safety

object ApiSafety {

  init {
    System.loadLibrary("api-safety")
  }

  external fun x(): String

  external fun y(): String

  external fun avosId(): String

  external fun avosKey(): String

  external fun buglyId(): String

  external fun gaTrackerId(): String

  external fun gaTeamTrackerId(): String
}
