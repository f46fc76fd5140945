package pl.zallatia.android.wapromobile.synchronize

/**
 * Listener wyboru użytkownika, w którego imieniu odbywa się synchronizacja.
 */
internal class SynchronizeViewUserChoosedListener(private val view: SynchronizeView) :
    OnUserIdentityChoosed {
    override fun userChoosed() {
        view._selectedUserLogin = view._userChoiceDialog?.getSelectedUserLogin()

        // A null choice clears the selected login but leaves the previous service login unchanged.
        if (view._selectedUserLogin != null) {
            view._appInfo?.serviceLogin = view._selectedUserLogin
        }
    }

}
