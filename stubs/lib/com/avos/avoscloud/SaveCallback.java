// Stand-in for the LeanCloud Android SDK (com.avos.avoscloud): told on the main thread when a
// background save ends; e is null when it succeeded.
package com.avos.avoscloud;

public abstract class SaveCallback {
    public abstract void done(AVException e);
}
