/*
 * Carries the one navigation argument of the image preview screen, a non-null image path, between
 * a Bundle and typed code. fromBundle needs the "image_path" key with a non-null string and throws
 * IllegalArgumentException otherwise; toBundle writes the path back under the same key. Builder
 * starts from a path or from an existing instance and copies the argument map, and build copies it
 * again, so later builder changes never reach an instance already built. equals and hashCode
 * compare only the image path.
 */
package de.torralix.fleetbutler.fragments;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.navigation.NavArgs;

import java.util.HashMap;

public class ImagePreviewFragmentArgs implements NavArgs {
  /**
   * Raw map keyed by argument name; "image_path" is the only key ever stored.
   */
  private final HashMap arguments = new HashMap();

  private ImagePreviewFragmentArgs() {
  }

  @SuppressWarnings("unchecked")
  private ImagePreviewFragmentArgs(HashMap argumentsMap) {
    this.arguments.putAll(argumentsMap);
  }

  @NonNull
  @SuppressWarnings("unchecked")
  public static ImagePreviewFragmentArgs fromBundle(@NonNull Bundle bundle) {
    ImagePreviewFragmentArgs __result = new ImagePreviewFragmentArgs();
    // Sets the class loader so that values in the bundle can be unparceled with this app's
    // classes.
    bundle.setClassLoader(ImagePreviewFragmentArgs.class.getClassLoader());
    if (bundle.containsKey("image_path")) {
      String imagePath;
      imagePath = bundle.getString("image_path");
      if (imagePath == null) {
        throw new IllegalArgumentException("Argument \"image_path\" is marked as non-null but was passed a null value.");
      }
      __result.arguments.put("image_path", imagePath);
    } else {
      throw new IllegalArgumentException("Required argument \"image_path\" is missing and does not have an android:defaultValue");
    }
    return __result;
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public String getImagePath() {
    return (String) arguments.get("image_path");
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public Bundle toBundle() {
    Bundle __result = new Bundle();
    // Every instance made through fromBundle or Builder has the key, so for those the path is
    // always written.
    if (arguments.containsKey("image_path")) {
      String imagePath = (String) arguments.get("image_path");
      __result.putString("image_path", imagePath);
    }
    return __result;
  }

  @Override
  public boolean equals(Object object) {
    if (this == object) {
        return true;
    }
    if (object == null || getClass() != object.getClass()) {
        return false;
    }
    ImagePreviewFragmentArgs that = (ImagePreviewFragmentArgs) object;
    if (arguments.containsKey("image_path") != that.arguments.containsKey("image_path")) {
      return false;
    }
    // Compares the two paths with a null check, so two null paths count as equal.
    if (getImagePath() != null ? !getImagePath().equals(that.getImagePath()) : that.getImagePath() != null) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    int result = 1;
    // Uses the usual 31-based hash over the single path, so equal instances get equal hashes.
    result = 31 * result + (getImagePath() != null ? getImagePath().hashCode() : 0);
    return result;
  }

  @Override
  public String toString() {
    return "ImagePreviewFragmentArgs{"
        + "imagePath=" + getImagePath()
        + "}";
  }

  public static class Builder {
    private final HashMap arguments = new HashMap();

    @SuppressWarnings("unchecked")
    public Builder(ImagePreviewFragmentArgs original) {
      // Copies the map, so editing this builder leaves the original instance unchanged.
      this.arguments.putAll(original.arguments);
    }

    @SuppressWarnings("unchecked")
    public Builder(@NonNull String imagePath) {
      if (imagePath == null) {
        throw new IllegalArgumentException("Argument \"image_path\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("image_path", imagePath);
    }

    @NonNull
    public ImagePreviewFragmentArgs build() {
      // The private constructor copies the map once more, so further setImagePath calls do not
      // change this result.
      ImagePreviewFragmentArgs result = new ImagePreviewFragmentArgs(arguments);
      return result;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public Builder setImagePath(@NonNull String imagePath) {
      if (imagePath == null) {
        throw new IllegalArgumentException("Argument \"image_path\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("image_path", imagePath);
      return this;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public String getImagePath() {
      return (String) arguments.get("image_path");
    }
  }
}
