/*
 * Builds PropertyValuesHolder objects for ObjectAnimator. Each method wraps ofFloat with a fixed
 * view property name, either rotation, translationX or translationY.
 */
package club.qualatra.callcontrolfree.util;

import android.animation.PropertyValuesHolder;

// Static methods to factory methods (for ObjectAnimator) to get PropertyValuesHolders
public class PropertyValuesFactory {
   // -------------------------------------------------------------
   // Method -  rotationHolder
   // -------------------------------------------------------------
   public static PropertyValuesHolder rotationHolder(float... value) {
      // With one value, the animation runs from the current rotation to that value. With several,
      // the values are evenly spaced keyframes, so rotationHolder(0f, 360f) gives one full turn.
      return PropertyValuesHolder.ofFloat("rotation", value);
   }

   // -------------------------------------------------------------
   // Method -  translationXHolder
   // -------------------------------------------------------------
   public static PropertyValuesHolder translationXHolder(float... value) {
      // The values are pixel offsets from the view's laid-out left position.
      return PropertyValuesHolder.ofFloat("translationX", value);
   }

   // -------------------------------------------------------------
   // Method -  translationYHolder
   // -------------------------------------------------------------
   public static PropertyValuesHolder translationYHolder(float... value) {
      // The values are pixel offsets from the view's laid-out top position.
      return PropertyValuesHolder.ofFloat("translationY", value);
   }
}
