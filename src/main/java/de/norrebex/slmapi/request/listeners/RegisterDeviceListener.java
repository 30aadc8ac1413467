/*
 * Callback pair: onSuccess receives a Device, onFailure an integer code and message.
 */
package de.norrebex.slmapi.request.listeners;

import de.norrebex.slmapi.models.Device;

public abstract class RegisterDeviceListener {

    public abstract void onSuccess(Device device);

    public abstract void onFailure(int code, String message);

}
