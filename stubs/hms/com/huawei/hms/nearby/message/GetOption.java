/* Stand-in for Huawei Mobile Services (not served): called members only, answering as on a device without HMS. */
package com.huawei.hms.nearby.message;

public class GetOption {
    public static final class Builder {
        public Builder setPolicy(Policy policy) {
            return this;
        }

        public Builder setPicker(MessagePicker picker) {
            return this;
        }

        public GetOption build() {
            return new GetOption();
        }
    }
}
