// Stand-in for Play Core (Play Store host): getResult() of a failed Task throws this.
package com.google.android.play.core.tasks;

public class RuntimeExecutionException extends RuntimeException {
    public RuntimeExecutionException(Throwable cause) {
        super(cause);
    }
}
