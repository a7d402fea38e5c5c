package im.tower.plus.android.util;

import retrofit2.HttpException;

public class ThrowableUtils {

    public static boolean isUnauthorized(Throwable t) {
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
