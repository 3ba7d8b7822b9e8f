package com.velnorel.xr872devices;

import com.velnorel.deviceshub.base.Devices;

/**
 * The XR872 device family. The app only tells it apart from other devices (instanceof); it has
 * no behaviour of its own here.
 */
public abstract class XR872Devices extends Devices {
}
