/*
 * Lists the services the controls call on the application object, which they reach through the
 * application context, as GalleryView does for showImage.
 */
package ZallaTia.Controls;

import ZallaTia.Common.Component.IComponentData;
import ZallaTia.Common.Files.IBinaryFile;
import ZallaTia.Common.IActivity;
import ZallaTia.Common.OnActivityResult;

import android.app.Activity;
import android.content.Context;

import java.io.File;
import java.util.ArrayList;

/** The application object as the library sees it (WaproMobileApplication). */
public interface IApplication
{
	File getCrashReportFile();
	void clearDatabase();
	void reloadApplication();
	void updateApplication();
	void logout();
	void addContainerData(int windowTypeId, IComponentData componentData);
	IComponentData getContainerData(int windowTypeId);
	void finishActivity(int uniqueContainerId);
	IActivity getActivity(int uniqueContainerId);
	int getNextUniqueContainerId();
	void removeActivity(int uniqueContainerId, boolean success);
	void showBarcodeScanner(Activity context);
	void showNotificationToast(String message, int bottomPadding);
	void showMultimedia(Context context, String path, String name);
	/**
	 * GalleryView passes a copy of its file list, the tapped file, a title and null as the result
	 * callback.
	 */
	void showImage(Context context, ArrayList<IBinaryFile> imageCollection, IBinaryFile currentImage, String titleText, OnActivityResult onResult);
	/**
	 * startActivity is overloaded: this form takes command container and base view ids, the other
	 * a flag that blocks the back button.
	 */
	void startActivity(int containerId, int commandContainerId, OnWindowClosed onWindowClosed, int uniqueCommandContainerId, int containerBaseViewId);
	void startDialogActivity(int containerId, int commandContainerId, OnWindowClosed onWindowClosed, int uniqueCommandContainerId, int containerBaseViewId);
	void startMapActivity(int containerId, int commandContainerId, OnWindowClosed onWindowClosed, int uniqueCommandContainerId);
	void startActivity(int containerId, OnWindowClosed onWindowClosed, boolean blockBackButton);
}
