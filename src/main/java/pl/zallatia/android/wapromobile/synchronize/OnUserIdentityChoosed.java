package pl.zallatia.android.wapromobile.synchronize;

/** Called when a user has been picked in the user choice list. */
public interface OnUserIdentityChoosed {
    void userChoosed();
}
