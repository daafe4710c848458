// Stand-in for Play services tasks (Play services host): getResult() of a failed Task throws this.
package com.google.android.gms.tasks;

public class RuntimeExecutionException extends RuntimeException {
    public RuntimeExecutionException(Throwable cause) {
        super(cause);
    }
}
