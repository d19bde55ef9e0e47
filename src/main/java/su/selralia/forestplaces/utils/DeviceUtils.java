package su.selralia.forestplaces.utils;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;

public class DeviceUtils {

    /**
     * Reads the sticky battery broadcast. Without one (no battery) the level counts as full, so no
     * low-battery note is given.
     */
    public static int getBatteryPercentage(Context context) {
        Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (batteryStatus == null) return 100;
        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        return level * 100 / scale;
    }

    /**
     * A rotation vector or a magnetic field sensor is enough to point to a place.
     */
    public static boolean hasCompass(Context context) {
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        return sensorManager != null
                && (sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) != null
                || sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null);
    }
}
