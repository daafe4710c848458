package de.torralix.fleetbutler.fragments;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.navigation.NavDirections;

import de.torralix.fleetbutler.R;

/**
 * Navigation from the camera to the image preview, written like the committed
 * ImagePreviewFragmentArgs, which reads the image_path argument it puts.
 */
public class CameraFragmentDirections {

  private CameraFragmentDirections() {
  }

  @NonNull
  public static NavDirections actionCameraToImagePreview(@NonNull String imagePath) {
    Bundle arguments = new Bundle();
    arguments.putString("image_path", imagePath);
    return new NavDirections() {
      @Override
      public int getActionId() {
        return R.id.action_camera_to_image_preview;
      }

      @NonNull
      @Override
      public Bundle getArguments() {
        return arguments;
      }
    };
  }
}
