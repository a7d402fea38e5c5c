/*
 * A checked exception with no fields, message or constructors of its own.
 */
package im.tower.plus.android.util;

public class Oauth401Exception extends Exception {
}
