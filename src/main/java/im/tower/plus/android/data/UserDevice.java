/*
 * Collects a description of the running device (OS name, OS release, brand, model, and ROM name
 * and version) into a nested entity wrapped under users_device. create() fills it by reading the
 * Android Build constants and RomUtils, logs the values, and returns the wrapper.
 */
package im.tower.plus.android.data;

import android.os.Build;

import com.blankj.utilcode.util.LogUtils;

import im.tower.plus.lib.util.RomUtils;

/**
 * 用户设备信息
 */
public class UserDevice {
    private static final String TAG = "UserDevice";

    private UsersDeviceEntity users_device;

    public static UserDevice create() {
        UserDevice userDevice = new UserDevice();
        UsersDeviceEntity usersDeviceEntity = new UsersDeviceEntity();
        usersDeviceEntity.setOs("Android");
        usersDeviceEntity.setOs_version(Build.VERSION.RELEASE);
        usersDeviceEntity.setBrand(Build.BRAND);
        usersDeviceEntity.setModel(Build.MODEL);
        // ROM details come from RomUtils rather than Build, and whatever that helper reports is
        // stored unchanged.
        usersDeviceEntity.setRom(RomUtils.INSTANCE.getName());
        usersDeviceEntity.setRom_version(RomUtils.INSTANCE.getVersion());
        // Logs all six values on one space-separated line under the UserDevice tag, for example
        // "Android 13 <brand> <model> <rom> <rom version>".
        LogUtils.d(TAG, usersDeviceEntity.getOs() + " " + usersDeviceEntity.getOs_version() + " " + usersDeviceEntity.getBrand() + " " + usersDeviceEntity.getModel() + " " + usersDeviceEntity.getRom() + " " + usersDeviceEntity.getRom_version());
        userDevice.setUsers_device(usersDeviceEntity);
        return userDevice;
    }

    public void setUsers_device(UsersDeviceEntity users_device) {
        this.users_device = users_device;
    }

    public UsersDeviceEntity getUsers_device() {
        return users_device;
    }

    /**
     * Holds the six device strings; each field stays null until create() or a setter fills it, and
     * nothing here validates the values.
     */
    public static class UsersDeviceEntity {
        private String os, os_version;
        private String brand, model;
        private String rom, rom_version;

        public void setOs(String os) {
            this.os = os;
        }

        public void setOs_version(String os_version) {
            this.os_version = os_version;
        }

        public void setBrand(String brand) {
            this.brand = brand;
        }

        public void setModel(String model) {
            this.model = model;
        }

        public void setRom(String rom) {
            this.rom = rom;
        }

        public void setRom_version(String rom_version) {
            this.rom_version = rom_version;
        }

        public String getOs() {
            return os;
        }

        public String getOs_version() {
            return os_version;
        }

        public String getBrand() {
            return brand;
        }

        public String getModel() {
            return model;
        }

        public String getRom() {
            return rom;
        }

        public String getRom_version() {
            return rom_version;
        }
    }
}
