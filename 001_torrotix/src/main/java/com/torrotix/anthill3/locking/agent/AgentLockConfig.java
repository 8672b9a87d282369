package com.torrotix.anthill3.locking.agent;

/**
 * How an agent may be locked: the permits (jobs) it takes in all, how many of them low-priority
 * requests may fill, how many stay reserved for high-priority requests, and its throughput, which
 * weighs it against other agents a request could use.
 */
public class AgentLockConfig {
    private final int maxPermits;
    private final int maxLowPermits;
    private final int minHighPermits;
    private final int throughput;

    /**
     * Builds a config; values not set are 1 permit, no low-priority cap beyond the permits, no
     * high-priority reserve and throughput 1.
     */
    public static class Builder {
        private int maxPermits = 1;
        private Integer maxLowPermits;
        private int minHighPermits = 0;
        private int throughput = 1;

        public Builder maxPermits(int maxPermits) {
            this.maxPermits = maxPermits;
            return this;
        }

        public Builder maxLowPermits(int maxLowPermits) {
            this.maxLowPermits = maxLowPermits;
            return this;
        }

        public Builder minHighPermits(int minHighPermits) {
            this.minHighPermits = minHighPermits;
            return this;
        }

        public Builder throughput(int throughput) {
            this.throughput = throughput;
            return this;
        }

        public AgentLockConfig build() {
            return new AgentLockConfig(maxPermits,
                    maxLowPermits == null ? maxPermits : maxLowPermits.intValue(),
                    minHighPermits, throughput);
        }
    }

    private AgentLockConfig(int maxPermits, int maxLowPermits, int minHighPermits, int throughput) {
        this.maxPermits = maxPermits;
        this.maxLowPermits = maxLowPermits;
        this.minHighPermits = minHighPermits;
        this.throughput = throughput;
    }

    public static Builder builder() {
        return new Builder();
    }

    public int getMaxPermits() {
        return maxPermits;
    }

    public int getMaxLowPermits() {
        return maxLowPermits;
    }

    public int getMinHighPermits() {
        return minHighPermits;
    }

    public int getThroughput() {
        return throughput;
    }

    @Override
    public String toString() {
        return "AgentLockConfig[maxPermits " + maxPermits + ", maxLowPermits " + maxLowPermits
                + ", minHighPermits " + minHighPermits + ", throughput " + throughput + "]";
    }
}
