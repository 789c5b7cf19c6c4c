/*
 * Multiple-permission listener that ignores results and, when a rationale is due, continues the
 * request at once, for callers that need a listener but no reaction.
 */
package com.karumi.dexter.listener.multi;

import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;

import java.util.List;

public class EmptyPermissionListener implements MultiplePermissionsListener {
  public EmptyPermissionListener() {
  }

  @Override
  public void onPermissionsChecked(MultiplePermissionsReport response) {
  }

  @Override
  public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
    token.continuePermissionRequest();
  }
}
