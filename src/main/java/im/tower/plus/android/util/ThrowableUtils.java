package im.tower.plus.android.util;

import retrofit2.HttpException;

public class ThrowableUtils {

    /**
     * True for a 401 answer, and for the Oauth401Exception that RxUtils.RetryTimes makes of a
     * session that could not be renewed.
     */
    public static boolean isUnauthorized(Throwable t) {
        if (t instanceof Oauth401Exception) {
            return true;
        }
        if (t instanceof HttpException) {
            return ((HttpException) t).code() == 401;
        }
        return false;
    }

    /**
     * Returns 0 for errors that are not HTTP errors, since no HTTP status is 0.
     */
    public static int getHttpErrorCode(Throwable t){
        if (t instanceof HttpException){
            return ((HttpException) t).code();
        }
        return 0;
    }
}
