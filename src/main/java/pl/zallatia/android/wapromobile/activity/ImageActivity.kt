/*
 * Shows a swipeable gallery of binary files in a full-screen ImageReview view, starting from the
 * file the application handed over. onCreate takes the first file and the list from the
 * application, finds the starting index, builds the view and shows that file. Horizontal swipes
 * then move the shared _currentIndex and redraw. Each shown file with a path is set as the
 * activity's OK result under "path". When the view cannot display a file, the activity hands it to
 * a media viewer or an external app and closes; if the application is not yet initialized, the
 * splash screen is started instead.
 */
package pl.zallatia.android.wapromobile.activity

import ZallaTia.Common.Controller.Sweep.OnHorizontalMovement
import ZallaTia.Common.Dictionary.ContextType
import ZallaTia.Common.Dictionary.Dictionary
import ZallaTia.Common.Exception.ExceptionHandler
import ZallaTia.Common.Files.BinaryFileTools
import ZallaTia.Common.Files.BinaryFileType
import ZallaTia.Common.Files.IBinaryFile
import ZallaTia.Controls.IApplication
import ZallaTia.Controls.ImageReview.ImageReview
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.Toast
import java.net.URLEncoder
import java.util.Locale
import pl.zallatia.android.wapromobile.WaproMobileApplication
import pl.zallatia.android.wapromobile.activity.common.SplashScreenActivity

class ImageActivity : BaseActivity() {

    /**
     * Files to page through; assigned in onCreate and read by every navigation and title step, so
     * none of them may run before it.
     */
    private lateinit var _imageCollection: ArrayList<IBinaryFile>
    /**
     * Position in _imageCollection of the shown file; -1 until onCreate sets it.
     */
    private var _currentIndex = -1
    private lateinit var _imageReview: ImageReview

    /**
     * A left swipe moves to the next file and stops at the last one: with 3 files and index 2,
     * nothing changes.
     */
    fun handleLeftMovement() {
        if (_currentIndex < _imageCollection.size - 1) {
            _currentIndex++
            showImage()
        }
    }

    /**
     * A right swipe moves back to the previous file and stops at index 0.
     */
    fun handleRightMovement() {
        if (_currentIndex > 0) {
            _currentIndex--
            showImage()
        }
    }

    /**
     * Bridges the view's swipe callbacks to the two handlers above; it is registered on the view
     * in initializeContentView.
     */
    private val _horizontalMovement: OnHorizontalMovement = object : OnHorizontalMovement {
        override fun onMovementLeft() {
            handleLeftMovement()
        }

        override fun onMovementRight() {
            handleRightMovement()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        setDisplayHomeAsUpEnabled(true)

        val application = getApplication() as WaproMobileApplication

        if (application.isInitialized()) {
            try {
                val intent = intent
                val bundle = intent.extras
                // Without image data onCreate returns here, before any view or title is set.
                val list = application.getImageActivityData() ?: return
                val firstImage = list.first
                _imageCollection = list.second
                val titleText = bundle?.getString(TitleText)
                // The index is found before the view is built so that showImage below reads the
                // intended file.
                _currentIndex = getCurrentIndex(firstImage)

                setWindowTitle(titleText)
                initializeContentView()
                showImage()
            } catch (e: Exception) {
                ExceptionHandler.handleException(e)
                // Any failure while loading is reported and the activity is closed.
                finish()
            }
        } else {
            val splashScreenActivity = Intent(application, SplashScreenActivity::class.java)
            // FLAG_ACTIVITY_NEW_TASK is needed because the splash screen is started from the
            // application context, not from an activity.
            splashScreenActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            application.startActivity(splashScreenActivity)
            finish()
        }
    }

    private fun initializeContentView() {

        _imageReview = ImageReview(this)

        _imageReview.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        _imageReview.setScaleType()
        _imageReview.setOnHorizontalMovement(_horizontalMovement)
        setContentView(_imageReview)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Any exception from the base handling is reported and the item counts as not handled.
        try {
            item.itemId

            return super.onOptionsItemSelected(item)
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
            return false
        }

    }

    /**
     * Returns the position of currentFile in _imageCollection, or 0 when nothing matches. A file
     * with id 0 is looked up by path; any other id, null included, must equal the candidate's id,
     * so a null id matches the first file whose id is also null.
     */
    private fun getCurrentIndex(currentFile: IBinaryFile): Int {
        val filePath = currentFile.path
        val binaryFileId = currentFile.binaryFileId

        var index = 0
        for (file in _imageCollection) {
            // Files with id 0 are matched by path, all others by id
            if (binaryFileId != null && binaryFileId == 0 && file.path == filePath
                || (binaryFileId == null || binaryFileId != 0)
                && file.binaryFileId == binaryFileId
            ) {
                return index
            }
            index++
        }
        return 0
    }

    /**
     * Opens the current file outside the gallery: Media goes to the application's multimedia
     * viewer, and File is extracted and offered to other apps through ACTION_VIEW. Photos and
     * files without a path are left alone.
     */
    private fun openNonImageFile() {
        val file = _imageCollection[_currentIndex]

        if (file == null || file.binaryFileType == BinaryFileType.Photo ||
            file.path == null
        ) {
            return
        }

        val context = _imageReview.context
        val application = context.applicationContext as IApplication

        try {
            when (file.binaryFileType) {
                BinaryFileType.Media ->
                    application.showMultimedia(context, file.path, file.name)

                BinaryFileType.File -> {
                    val extractedFile = BinaryFileTools.extractFile(context, file)

                    val intent = Intent(Intent.ACTION_VIEW)

                    val mimeTypeMap = MimeTypeMap.getSingleton()
                    // The extension is read from the URL-encoded path and lowercased before the
                    // MIME lookup; an unknown extension yields a null type.
                    val fileExtension = MimeTypeMap.getFileExtensionFromUrl(
                        URLEncoder.encode(extractedFile.path)
                    ).lowercase(Locale.ROOT)
                    val mimeType = mimeTypeMap.getMimeTypeFromExtension(fileExtension)

                    intent.setDataAndType(extractedFile, mimeType)
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                    context.startActivity(intent)
                }
                else -> {
                }
            }

            // The gallery closes after the file is handed over, and also for types that have no
            // branch above.
            finish()
        } catch (ex: ActivityNotFoundException) {
            // When no app can view the file, only a toast is shown here.
            Toast.makeText(context, _activityNotFound, Toast.LENGTH_LONG).show()
        } catch (ex: Exception) {
            ExceptionHandler.handleException(ex)
        }
    }

    private fun showImage() {
        if (_imageCollection.isEmpty()) {
            return
        }

        val file = _imageCollection[_currentIndex]
        showImage(file)
    }

    private fun showImage(file: IBinaryFile) {

        val filePath = file.path

        // The path is returned as the result even if the file later turns out not to be
        // displayable.
        if (filePath != null) {
            val resultIntent = Intent()
            resultIntent.putExtra("path", filePath)

            setResult(Activity.RESULT_OK, resultIntent)
        }

        // showFile returns false for a file the view cannot display; such a file is opened
        // externally and the activity finishes.
        if (!_imageReview.showFile(file)) {
            openNonImageFile()
            finish()
        }

        updateWindowTitle()
    }

    /**
     * Builds a title such as "( 3 <from> 5 ) name" for index 2 of 5 files. With a single file only
     * the name is shown, and a null name leaves just the counter.
     */
    private fun updateWindowTitle() {
        val titleBuilder = StringBuilder()

        val count = _imageCollection.size
        if (count > 1) {
            val currentIndex = _currentIndex + 1
            titleBuilder.append("( ").append(currentIndex).append(" ").append(_fromText)
                .append(" ").append(count).append(" ) ")
        }

        val file = _imageCollection[_currentIndex]
        val fileName = file.name
        if (fileName != null) {
            titleBuilder.append(fileName)
        }

        setWindowTitle(titleBuilder.toString())
    }

    /**
     * Both texts are translated once, when the companion is first initialized, through Dictionary
     * with a key and a default text.
     */
    companion object {
        /**
         * Intent extra key for the window title read in onCreate.
         */
        const val TitleText = "TitleText"
        private val _activityNotFound = Dictionary.getInstance().translate(
            "6d217b54-2ba8-4d7c-a162-dff6e2f4b0d1",
            "Brak aplikacji do wyświetlenia tego pliku.",
            ContextType.UserMessage
        )
        private val _fromText = Dictionary.getInstance()
            .translate("7e1ea425-9f71-4152-95f3-bd1ee94a83c9", "z", ContextType.UserMessage)
    }
}
