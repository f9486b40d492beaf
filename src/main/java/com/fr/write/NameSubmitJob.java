package com.fr.write;

/**
 * A named job that runs after each submission.
 */
public class NameSubmitJob {
    private final String name;
    private final SubmitJob submitJob;

    public NameSubmitJob(String name, SubmitJob submitJob) {
        this.name = name;
        this.submitJob = submitJob;
    }

    public SubmitJob getSubmitJob() {
        return submitJob;
    }
}
