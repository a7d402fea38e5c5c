/*
 * Declares a class with no members, so instances carry no data and compare by identity.
 */
package im.tower.plus.android.data.bean

class AddCheckItem
