/*
 * Bridges a Play services location task back to PlayLocator, handing each delivered Location to
 * the owner's updateLocation.
 */
package app.device.location;

import android.location.Location;

import com.google.android.gms.tasks.OnSuccessListener;

/**
 * Forwards a successfully retrieved Location to its PlayLocator.
 */
public final class LocationSuccessListener implements OnSuccessListener<Location> {
    public final PlayLocator owner;
    public LocationSuccessListener(PlayLocator owner) { this.owner = owner; }

    /**
     * There is no null check here, so the owner receives whatever the task delivers.
     */
    @Override
    public void onSuccess(Location location) { owner.updateLocation(location); }
}
