// Stand-in for the Bugtags SDK (com.bugtags.library.BugtagsOptions): not the real SDK.
package com.bugtags.library;

public class BugtagsOptions {
    boolean trackingLocation;
    boolean trackingCrashLog;
    boolean trackingConsoleLog;
    boolean trackingUserSteps;
    String trackingNetworkURLFilter;

    public static class Builder {
        private final BugtagsOptions options = new BugtagsOptions();

        public Builder trackingLocation(boolean tracking) {
            options.trackingLocation = tracking;
            return this;
        }

        public Builder trackingCrashLog(boolean tracking) {
            options.trackingCrashLog = tracking;
            return this;
        }

        public Builder trackingConsoleLog(boolean tracking) {
            options.trackingConsoleLog = tracking;
            return this;
        }

        public Builder trackingUserSteps(boolean tracking) {
            options.trackingUserSteps = tracking;
            return this;
        }

        public Builder trackingNetworkURLFilter(String filter) {
            options.trackingNetworkURLFilter = filter;
            return this;
        }

        public BugtagsOptions build() {
            return options;
        }
    }
}
