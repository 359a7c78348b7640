/* Stand-in for Huawei Mobile Services (not served): called members only, answering as on a device without HMS. */
package com.huawei.hmf.tasks;

import java.util.concurrent.ExecutionException;

public final class Tasks {
    private Tasks() {
    }

    public static <T> Task<T> fromResult(T result) {
        return new Task<>(result, null);
    }

    public static <T> Task<T> fromException(Exception e) {
        return new Task<>(null, e);
    }

    /** Every task is finished already: returns its result, or throws its failure. */
    public static <T> T await(Task<T> task) throws ExecutionException, InterruptedException {
        if (!task.isSuccessful()) {
            throw new ExecutionException(task.getException());
        }
        return task.getResult();
    }

    /** What every HMS call answers on a device without HMS Core. */
    public static <T> Task<T> unavailable() {
        return fromException(new IllegalStateException("HMS Core is not available on this device"));
    }
}
