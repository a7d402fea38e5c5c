/*
 * Custom permission names as string constants, grouped in the nested permission class so code can
 * reference them without retyping the strings.
 */
package im.tower.plus.android;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="im.tower.plus.android.permission.C2D_MESSAGE";
        public static final String MESSAGE="im.tower.plus.android.push.permission.MESSAGE";
        public static final String MIPUSH_RECEIVE="im.tower.plus.android.permission.MIPUSH_RECEIVE";
    }
}
