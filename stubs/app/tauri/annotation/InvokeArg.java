// Stand-in for the Tauri host's annotation of the same name: marks a class that a command's JSON args are read into.
package app.tauri.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface InvokeArg {
}
