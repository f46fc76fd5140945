/*
 * Listener for the four lifecycle events: start, stop, pause and resume.
 */
package ZallaTia.Common;

public interface OnActivityStateChanged
{
	void onStart();
	void onStop();
	void onPause();
	void onResume();
}
