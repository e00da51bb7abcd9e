/*
 * Each process lifecycle callback maps to static Rust calls. Create calls Rust.create() then
 * Rust.wryCreate(), and start, resume, pause and stop each call one matching method. Destroy is
 * not overridden.
 */
package moe.evtenix.astrobox;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

// Forwards process lifecycle events to the native side.
public final class WryLifecycleObserver implements DefaultLifecycleObserver {
   /**
    * Shared instance that WryActivity registers on the process lifecycle in every onCreate.
    */
   public static final WryLifecycleObserver INSTANCE = new WryLifecycleObserver();

   @Override
   public final void onCreate(LifecycleOwner owner) {
      Rust.create();
      Rust.wryCreate();
   }

   @Override
   public final void onPause(LifecycleOwner owner) {
      Rust.pause();
   }

   @Override
   public final void onResume(LifecycleOwner owner) {
      Rust.resume();
   }

   @Override
   public final void onStart(LifecycleOwner owner) {
      Rust.start();
   }

   @Override
   public final void onStop(LifecycleOwner owner) {
      Rust.stop();
   }
}
