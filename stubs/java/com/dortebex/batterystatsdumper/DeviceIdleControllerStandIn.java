/*
 * Apart from getFullPowerWhitelist, every method keeps Default's empty results.
 */
package com.dortebex.batterystatsdumper;

import android.os.IDeviceIdleController;

/**
 * Stand-in for the phone's deviceidle system service, which Robolectric lacks: its full power
 * white-list is the package names that it is given. Tests hand it to Robolectric's ServiceManager.
 */
public class DeviceIdleControllerStandIn extends IDeviceIdleController.Default {

    private final String[] mFullPowerWhitelist;

    public DeviceIdleControllerStandIn(String... fullPowerWhitelist) {
        mFullPowerWhitelist = fullPowerWhitelist;
    }

    @Override
    public String[] getFullPowerWhitelist() {
        return mFullPowerWhitelist;
    }
}
