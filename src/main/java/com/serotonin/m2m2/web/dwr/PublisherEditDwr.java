/*
 * Gives publisher DWR classes a shared save step: validate first, then save through the runtime
 * manager only when validation left no message at all.
 */
package com.serotonin.m2m2.web.dwr;

import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.i18n.ProcessResult;
import com.serotonin.m2m2.vo.publish.PublisherVO;

/**
 * Base of the publishers' edit calls.
 */
public class PublisherEditDwr extends BaseDwr {
    /**
     * Validates the publisher and saves it when it is valid; the result carries the messages, or the id.
     */
    protected ProcessResult trySave(PublisherVO<?> p) {
        ProcessResult result = new ProcessResult();
        p.validate(result);
        // Any message blocks the save, not only an error.
        if (!result.getHasMessages()) {
            Common.runtimeManager.savePublisher(p);
            // The id is read after savePublisher returns, so the page learns the id the saved
            // publisher now has.
            result.addData("id", p.getId());
        }
        return result;
    }
}
