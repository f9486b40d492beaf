package com.fr.write;

import com.fr.script.Calculator;

/**
 * A job the caller writes to run after a submission.
 */
public interface SubmitJob {
    void doJob(Calculator calculator) throws Exception;
}
