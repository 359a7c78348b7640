/* Stand-in for Google Play services Nearby Messages (not served): called members only, answering as on a device without Play services. */
package com.google.android.gms.nearby.messages;

public class SubscribeOptions {
    public final Strategy strategy;
    public final MessageFilter filter;

    SubscribeOptions(Strategy strategy, MessageFilter filter) {
        this.strategy = strategy;
        this.filter = filter;
    }

    public static class Builder {
        private Strategy strategy;
        private MessageFilter filter;

        public Builder setStrategy(Strategy strategy) {
            this.strategy = strategy;
            return this;
        }

        public Builder setFilter(MessageFilter filter) {
            this.filter = filter;
            return this;
        }

        public SubscribeOptions build() {
            return new SubscribeOptions(strategy, filter);
        }
    }
}
