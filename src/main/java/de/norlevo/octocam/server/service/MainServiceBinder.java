package de.norlevo.octocam.server.service;

import android.os.Binder;
import androidx.camera.core.Preview;
import androidx.lifecycle.LiveData;
import de.norlevo.octocam.models.ServiceState;

/**
 * What MainService hands to bound clients. Kotlin callers read getServiceState() as serviceState.
 */
public abstract class MainServiceBinder extends Binder {
    public abstract LiveData<ServiceState> getServiceState();

    public abstract void bindPreview(Preview preview);

    public abstract void unbindPreview();

    public abstract void setLightOn(boolean on);

    public abstract void stopService();
}
