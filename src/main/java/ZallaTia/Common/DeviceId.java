package ZallaTia.Common;

import android.os.Build;
import android.telephony.TelephonyManager;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Identifier of the device: the telephony id when the system gives it, otherwise one made from
 * the build data of the device.
 */
public class DeviceId {

	private final TelephonyManager _telephonyManager;

	public DeviceId(final TelephonyManager telephonyManager) {
		_telephonyManager = telephonyManager;
	}

	@SuppressWarnings({"deprecation", "MissingPermission", "HardwareIds"})
	public String getDeviceId() {
		String id = null;
		try {
			if (_telephonyManager != null)
				id = _telephonyManager.getDeviceId();
		} catch (final RuntimeException e) {
			// no permission to read it (Android 10+)
		}
		if (id == null || id.isEmpty()) {
			final String data = Build.MANUFACTURER + "/" + Build.MODEL + "/" + Build.FINGERPRINT;
			id = UUID.nameUUIDFromBytes(data.getBytes(StandardCharsets.UTF_8)).toString();
		}
		return id;
	}
}
