/*
 * Forwards each single-permission callback to every listener it holds, in the collection's
 * iteration order, so several listeners can react to one request.
 */
package com.karumi.dexter.listener.single;

import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;

import java.util.Arrays;
import java.util.Collection;

public class CompositePermissionListener implements PermissionListener {
  private final Collection<PermissionListener> listeners;

  public CompositePermissionListener(Collection<PermissionListener> listeners) {
    // Stores the caller's collection itself, so adding or removing listeners in it later changes
    // who gets called. A null collection fails with NullPointerException on the first callback.
    this.listeners = listeners;
  }

  public CompositePermissionListener(PermissionListener... listeners) {
    this(Arrays.asList(listeners));
  }

  @Override
  public void onPermissionGranted(PermissionGrantedResponse response) {
    for (PermissionListener listener : this.listeners) {
      listener.onPermissionGranted(response);
    }
  }

  @Override
  public void onPermissionDenied(PermissionDeniedResponse response) {
    for (PermissionListener listener : this.listeners) {
      listener.onPermissionDenied(response);
    }
  }

  @Override
  public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
    for (PermissionListener listener : this.listeners) {
      // Every listener receives the same token, so more than one of them may continue or cancel
      // the same request.
      listener.onPermissionRationaleShouldBeShown(permission, token);
    }
  }
}
