/*
 * Wraps a searchable single-select choice dialog for picking one user from a list of UserIdentity
 * objects. setUserList turns the list into rows for the dialog and show displays it; each
 * selection change stores the selected row's value as the login and then notifies the registered
 * OnUserIdentityChoosed listener, which can read it back through getSelectedUserLogin.
 */
package pl.zallatia.android.wapromobile.synchronize

import ZallaTia.Controls.ChoiceList.ChoiceListCustomDataSourceDialog
import ZallaTia.Controls.ChoiceList.ChoiceListRow
import ZallaTia.Controls.Events.OnSelectedChanged
import android.content.Context

class UserChoiceListDialog(context: Context) {
    private val _choiceDialog: ChoiceListCustomDataSourceDialog =
        ChoiceListCustomDataSourceDialog(context)
    private var _users: MutableList<UserIdentity>? = null
    private var _onUserIdentityChoosed: OnUserIdentityChoosed? = null
    private var _selectedUserLogin: String? = null

    private val _selectedChanged: OnSelectedChanged = object : OnSelectedChanged {
        override fun selectedChanged() {
            val selectedItem = _choiceDialog.getSelectedItem()
            val value = selectedItem.getValue()
            // Only a String value is kept; any other value clears the login to null, and the
            // listener is notified either way.
            _selectedUserLogin = if (value is String) {
                value
            } else {
                null
            }

            if (_onUserIdentityChoosed != null) {
                _onUserIdentityChoosed!!.userChoosed()
            }
        }
    }

    fun getSelectedUserLogin(): String? {
        return _selectedUserLogin
    }

    init {
        // tryb pojedynczego wyboru
        _choiceDialog.setChoiceMode(1)
        _choiceDialog.setOnSelectedValues(this._selectedChanged)
        _choiceDialog.setEnableSearch(true)
        _choiceDialog.setEnableSingleSelector(true)
    }

    /**
     * The row id is the list position, the label is first and last name joined by a space, and the
     * full login is passed as the third argument.
     */
    private fun createRow(
        id: Int,
        identity: UserIdentity
    ): ChoiceListRow {
        val login = identity.getFullLogin()
        val name = identity.getFirstName() + " " + identity.getLastName()
        return ChoiceListRow(id, name, login)
    }

    private fun fillListWithData() {
        val rows: MutableList<ChoiceListRow?> =
            ArrayList<ChoiceListRow?>()
        var id = 0
        // A null list still replaces the dialog's data source with an empty one.
        if (_users != null) {
            for (identity in _users!!) {
                rows.add(createRow(id, identity))
                id++
            }
        }

        _choiceDialog.setDataSource(rows)
    }

    fun setOnUserIdentityChoosed(userIdentityChoosed: OnUserIdentityChoosed?) {
        _onUserIdentityChoosed = userIdentityChoosed
    }

    @Throws(Exception::class)
    fun setTitle(title: String?) {
        _choiceDialog.setChoiceDialogTitle(title)
    }

    fun setActionButtonText(text: String?) {
        _choiceDialog.setChoiceActionText(text)
    }

    fun setCancelButtonText(text: String?) {
        _choiceDialog.setChoiceCancelText(text)
    }

    /**
     * Each call rebuilds the rows from the new list and replaces the previous ones.
     */
    fun setUserList(users: MutableList<UserIdentity>?) {
        _users = users
        fillListWithData()
    }

    @Throws(Exception::class)
    fun show() {
        _choiceDialog.showList()
    }
}
