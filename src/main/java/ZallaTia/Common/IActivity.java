/*
 * Describes the window that controls work with: ids of view containers, the content view and
 * orientation, title, subtitle and toast output, and setters for handlers of orientation, activity
 * result, back and search buttons and lifecycle state. The last group has the same signatures as
 * methods of android.app.Activity, so an activity subclass already provides them.
 */
package ZallaTia.Common;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;

/** A window of the application as the controls see it (implemented by the app's activities). */
public interface IActivity
{
	int getContainerId();
	int getContainerBaseViewId();
	int getUniqueContainerId();
	int getUniqueCommandContainerId();
	int getCommandContainerId();
	View getContentView();
	int getOrientation();
	void setIgnoreBackKey(boolean value);
	void setOnOrientationChanged(OnOrientationChanged onOrientationChanged);
	void setWindowTitle(String title);
	void setSubtitle(String title);
	void showToast(String message);
	void setSuccess(boolean success);
	void setOnActivityResult(OnActivityResult activityResult);
	void setOnBackButtonPressed(OnBackButtonPressed backButtonPressed);
	void setOnSearchButtonPressed(OnSearchButtonPressed searchButtonPressed);
	void setHideHomeMenuItem(boolean value);
	void setOnActivityStateChanged(OnActivityStateChanged activityStateChanged);

	/**
	 * These signatures match public methods of android.app.Activity and its Context base, so an
	 * implementing activity inherits them without writing them.
	 */
	void startActivityForResult(Intent intent, int requestCode);
	void startActivity(Intent intent);
	void finish();
	Resources getResources();
	Context getApplicationContext();
	ContentResolver getContentResolver();
	Application getApplication();
}
