/*
 * A vertical file browser view: a read-only path box above a list of one directory's entries,
 * opened at the file system root when built. getDir reads a directory into Item entries and passes
 * them to setItemList, which installs a new adapter and registers this view for taps and long
 * presses. onListItemClick handles both kinds of tap. A directory is reopened in place through
 * getDir. A file goes to the IFolderItemListener on a short tap, or to another app through
 * openFile on a long tap.
 */
package pl.zallatia.android.wapromobile.control.chooseFile

import ZallaTia.Controls.List.ListView
import ZallaTia.Controls.TextBox.TextBox
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.util.AttributeSet
import android.view.View
import android.widget.AdapterView
import android.widget.LinearLayout
import java.io.File
import java.net.URLConnection
import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.WaproMobileApplication

class FolderLayout(context: Context, attrs: AttributeSet?) :
    LinearLayout(context, attrs),
    AdapterView.OnItemClickListener,
    AdapterView.OnItemLongClickListener {

    private val myPath: TextBox
    private val lstView: ListView

    private val root = "/"
    private var folderListener: IFolderItemListener? = null
    /**
     * Any pair with a null item or an entry named "/" or "../" compares as equal. Other names
     * compare alphabetically ignoring case, so directory names, which carry a trailing "/", sort
     * among file names.
     */
    private val _fileComparator = Comparator<Item> { item1, item2 ->
        if (item1 == null || item2 == null || item1.name.compareTo(root) == 0 || item1.name.compareTo(
                "../"
            ) == 0 || item2.name.compareTo(root) == 0 || item2.name.compareTo("../") == 0
        ) 0 else item1.name.compareTo(item2.name, ignoreCase = true)
    }
    /**
     * Replaced by each getDir call before it is read; fileListAdapter is likewise replaced by each
     * setItemList call.
     */
    private lateinit var item: MutableList<Item>
    private lateinit var fileListAdapter: ChooseFileAdapter

    init {
        orientation = VERTICAL
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT; 0.35 is the weight this view takes in a
        // parent LinearLayout.
        this.layoutParams = LayoutParams(-1, -1, 0.35f)

        myPath = TextBox(context, attrs).apply {
            layoutParams = LayoutParams(-1, -2)
            isEnabled = false
            setSingleLine(false)
            setBackgroundColor(Color.WHITE)
            textSize = 18f
            setTextColor(Color.DKGRAY)
        }

        lstView = ListView(context, attrs).apply {
            layoutParams = LayoutParams(-1, -1)
            setBackgroundColor(Color.WHITE)
            cacheColorHint = Color.WHITE
        }

        addView(myPath)
        addView(lstView)

        // Runs last because getDir writes into myPath and lstView, which must already exist.
        getDir(root)
    }

    fun setIFolderItemListener(folderItemListener: IFolderItemListener?) {
        folderListener = folderItemListener
    }

    fun setDir(dirPath: String) {
        getDir(dirPath)
    }

    private fun getDir(dirPath: String) {
        myPath.setText("Location: $dirPath")
        item = ArrayList()
        val f = File(dirPath)
        // listFiles returns null when the path is not a readable directory, and the loop below
        // then adds nothing.
        val files = f.listFiles { _ -> true }

        // Every directory except the root gets two navigation entries: "/" and "../". The path of
        // "../" is the parent, or "/" when File reports none; for example "/sdcard/Download" gives
        // "../" with path "/sdcard".
        if (dirPath != root) {
            item.add(Item(root, root))
            item.add(Item("../", f.parent ?: root))
        }

        if (files != null)
            for (value in files) {
                // The trailing slash only marks directories in the shown name; the stored path
                // stays File.path.
                val path = if (value.isDirectory) "${value.name}/" else value.name
                item.add(Item(path, value.path))
            }

        item.sortWith(_fileComparator)
        setItemList(item)
    }

    fun setItemList(item: List<Item>) {
        // The cast requires this view to be created with an Activity context; otherwise it throws
        // ClassCastException.
        fileListAdapter = ChooseFileAdapter(context as Activity, item)
        lstView.adapter = fileListAdapter
        lstView.onItemClickListener = this
        lstView.onItemLongClickListener = this
    }

    private fun onListItemClick(l: ListView, v: View, position: Int, id: Long, clicType: ClickType) {
        val o = fileListAdapter.getItem(position) as? Item ?: return
        val sel = o.path
        val file = File(sel)

        when {
            file.isDirectory -> {
                // The "/" and "../" entries also land here, since both of their paths are
                // directories.
                if (file.canRead()) getDir(sel)
                else folderListener?.OnCannotFileRead(file)
            }
            // Without a listener, a tap on a plain file does nothing, not even the long-press
            // open.
            folderListener == null -> return
            // a short click only reacts to .xml files
            clicType == ClickType.SHORT && !file.name.contains(".xml") -> return
            clicType == ClickType.SHORT -> folderListener?.OnFileClicked(file)
            else -> openFile(file)
        }
    }

    private fun openFile(file: File) {
        // The type is guessed from the file name alone; an unknown extension gives null and is
        // reported as unreadable.
        var type = URLConnection.guessContentTypeFromName(file.name)
        if (type == null) {
            folderListener?.OnCannotFileRead(file)
            return
        }

        if (type.startsWith("text/")) {
            type = "text/*"
        }
        if (type.startsWith("image/")) {
            type = "image/*"
        }
        if (type.startsWith("audio/")) {
            type = "audio/*"
        }
        if (type.startsWith("video/")) {
            type = "video/*"
        }
        if (type.startsWith("application/")) {
            type = "application/*"
        }
        if (type.isNotEmpty()) {
            Intent().apply {
                setDataAndType(Uri.fromFile(file), type)
                // Android requires this flag when an activity is started from a non-Activity
                // context.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
                try {
                    Application.getInstance().application.startActivity(this)
                } catch (e: RuntimeException) {
                    // No app handles the type, or the platform refuses to share a raw file address.
                    folderListener?.OnCannotFileRead(file)
                }
            }
        }
    }

    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) =
        onListItemClick(parent as ListView, view, position, id, ClickType.SHORT)

    override fun onItemLongClick(parent: AdapterView<*>, view: View, position: Int, id: Long): Boolean {
        onListItemClick(parent as ListView, view, position, id, ClickType.LONG)
        // Returning true consumes the long press.
        return true
    }

    private enum class ClickType { SHORT, LONG }

    inner class Item(
        val name: String,
        val path: String
    )

}
