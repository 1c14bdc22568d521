package com.quadatix.virutal.api.virtual;

import com.quadatix.virutal.api.annotation.RemoteInterface;

/**
 * Tells the caller how a launch in the engine went. error >= 0 means success.
 */
@RemoteInterface(value = "ActivityLaunchCallback")
public interface ActivityLaunchCallback {

    void onLaunch(String packageName, int userId, int error);

    void onActivityResult(int requestCode, int resultCode, String data, int extras);

    void onInfoCallBack(String info);
}
