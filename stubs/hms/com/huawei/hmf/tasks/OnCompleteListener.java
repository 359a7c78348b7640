/* Stand-in for Huawei Mobile Services (not served): called members only, answering as on a device without HMS. */
package com.huawei.hmf.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
