/*
 * Handles the user-list web request result. Both outcomes dismiss the progress dialog; success
 * fills and opens the user choice dialog, and failure shows the message in the error dialog.
 */
package pl.zallatia.android.wapromobile.synchronize

internal class SynchronizeViewWebServiceResponseListener(
    private val view: SynchronizeView
) : OnWebServiceResponse {

    override fun onOk() {
        view._progressDialog?.dismiss()
        val userList = view._userListTask?.usersList
        view._userChoiceDialog?.setUserList(userList)
        view._userChoiceDialog?.show()
    }

    override fun onError(message: String) {
        view._progressDialog?.dismiss()
        view._errorDialog?.setMessage(message)
        view._errorDialog?.showDialog()
    }
}
