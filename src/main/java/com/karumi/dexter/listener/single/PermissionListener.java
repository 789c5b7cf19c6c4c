/*
 * Callback contract for a single permission request. It has one method for each outcome, granted
 * or denied, plus one for when a rationale is due, which receives a token to resume the request.
 */
package com.karumi.dexter.listener.single;

import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;

public interface PermissionListener {
  void onPermissionGranted(PermissionGrantedResponse response);

  void onPermissionDenied(PermissionDeniedResponse response);

  void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token);
}
